/*
 * Holds the signed-in user's identifier, a flattened string copy of the profile JSON, and a
 * Calendar created at construction. setProfile replaces the whole profile, and hasProfile treats
 * the presence of u_id as a loaded profile.
 */
package com.evlerel.system.evlerel;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

class GamesUser {
    private String ident;
    private HashMap<String, String> profile;
    private HashMap<String, String> settings;

    public Calendar UTC;

    public GamesUser() {
        this.UTC = Calendar.getInstance();

        this.profile = new HashMap<String, String>();
        this.settings = new HashMap<String, String>();
    }

    public void setIdent(String ident) {
        this.ident = ident;
    }

    public String getIdent() {
        return this.ident;
    }

    public boolean hasProfile() {
        return this.profile.containsKey("u_id");
    }

    public void setProfile(JSONObject games_user_api_user_data) {
        // Clearing first stops keys from an earlier profile from surviving. A key whose getString
        // fails is skipped, not stored as empty.
        this.profile.clear();

        Iterator<String> keys = games_user_api_user_data.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                this.profile.put(key, games_user_api_user_data.getString(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns an empty string rather than null for a missing key, so callers cannot tell an absent
     * key from an empty value.
     */
    public String getProfileByKey(String key) {
        if (this.profile.containsKey(key)) {
            System.out.println("contains");
            return this.profile.get(key);
        }
        System.out.println("DOES NOT contains");
        return "";
    }
}

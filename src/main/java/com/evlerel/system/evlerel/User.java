package com.evlerel.system.evlerel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in resident: the record and data variables copied from the login reply as strings,
 * the permissions, and the community's clock, which every reply that carries it keeps current.
 */
class User {
    public HashMap<String, String> record;
    public HashMap<String, String> r_data_vars;
    public ArrayList<Integer> granted_perms;
    public JSONArray permission_list;
    public boolean has_all_perms;
    public int live_response_window;

    public Calendar community_time;

    public User() {
        this.community_time = Calendar.getInstance();

        this.record = new HashMap<String, String>();
        this.r_data_vars = new HashMap<String, String>();
        this.granted_perms = new ArrayList<Integer>();
        this.permission_list = new JSONArray();
    }

    /**
     * Loads the user from the data object of check_logged or process_login. Returns false when
     * the reply has no user record.
     */
    public boolean setUserRecord(JSONObject data) throws JSONException {
        // Without a record the method returns false and changes nothing. Once a record is present,
        // r_data_vars, granted_perms, permission_list, has_all_perms and live_response_window must
        // all be present too. Otherwise JSONException is thrown part way, with some fields already
        // replaced.
        if (!data.has("record")) return false;

        copyStrings(data.getJSONObject("record"), this.record);
        copyStrings(data.getJSONObject("r_data_vars"), this.r_data_vars);

        JSONArray perms = data.getJSONArray("granted_perms");
        this.granted_perms.clear();
        for (int i = 0; i < perms.length(); i++) {
            this.granted_perms.add(perms.getInt(i));
        }

        this.permission_list = data.getJSONArray("permission_list");
        this.has_all_perms = data.getBoolean("has_all_perms");
        this.live_response_window = data.getInt("live_response_window");

        return true;
    }

    /**
     * Takes the community's time from an object {Y, M, D, h, m, s}, M counting from 1.
     */
    public void setCommunityTime(JSONObject time) throws JSONException {
        // Calendar counts months from 0, so M 3 becomes 2, March. Milliseconds are not set and
        // keep their value from getInstance().
        this.community_time.set(time.getInt("Y"), time.getInt("M") - 1, time.getInt("D"), time.getInt("h"), time.getInt("m"), time.getInt("s"));
    }

    private void copyStrings(JSONObject from, HashMap<String, String> to) throws JSONException {
        // The map is cleared first, so keys missing from the new reply do not linger.
        to.clear();

        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // getString turns non-string values into text; a number 5 is stored as "5".
            to.put(key, from.getString(key));
        }
    }
}

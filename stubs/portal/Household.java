/*
 * Stand-in for the portal's vehicle and system user endpoints: vehicles, vehicle, add_vehicle,
 * edit_vehicle, delete_vehicle, system_users, get_user, add_user, edit_user and delete_user. It
 * keeps the vehicles and the system users of each address and checks what it is sent.
 */
package portal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Household {

    /** The permission that lets a resident change the address's vehicles. */
    public static final int VEHICLES_PERMISSION = 600;
    public static final List<Integer> RELATIONS = Arrays.asList(10, 20, 30, 40, 50, 60, 70, 100);

    private final PortalServer portal;

    /** Vehicles by address, each a record of v_id, v_make, v_model, v_year, v_color, v_desc, v_state, v_license. */
    public final Map<String, List<Map<String, String>>> vehicles_by_address = new HashMap<>();
    /**
     * System users by address, each a record of r_id, r_name, r_username, r_password, r_relation,
     * r_detail, r_active (1/0) and r_perms ("ALL" or the text of a JSON array of ids).
     */
    public final Map<String, List<Map<String, String>>> users_by_address = new HashMap<>();
    public int next_v_id = 3;
    public int next_r_id = 23;

    Household(PortalServer portal) {
        this.portal = portal;

        vehicles().add(vehicle(1, "Toyota", "Corolla", "2018", "Silver", "Front drive", "CA", "7ABC123"));
        vehicles().add(vehicle(2, "Ford", "F-150", "2020", "Blue", "", "NV", "4XYZ987"));
        users().add(user(21, "Grace Hopper", "grace", "harbor-77", 20, "Lives upstairs", 1, "[700,800]"));
        users().add(user(22, "Alan Turing", "alan", "enigma-12", 50, "", 0, "ALL"));

        portal.on("vehicles", call -> {
            JSONArray records = new JSONArray();
            for (Map<String, String> v : vehicles()) {
                records.put(new JSONObject().put("v_id", Integer.parseInt(v.get("v_id"))).put("v_make", v.get("v_make")).put("v_license", v.get("v_license")));
            }
            return PortalServer.ok().put("count", records.length()).put("records", records);
        });
        portal.on("vehicle", call -> {
            Map<String, String> v = find(vehicles(), "v_id", call.get("v_id"));
            if (v == null) return PortalServer.fail("The vehicle was not found");
            return PortalServer.ok().put("record", new JSONObject((Map<?, ?>) v));
        });
        portal.on("add_vehicle", call -> saveVehicle(call, null));
        portal.on("edit_vehicle", call -> {
            Map<String, String> v = find(vehicles(), "v_id", call.get("v_id"));
            if (v == null) return PortalServer.fail("The vehicle was not found");
            return saveVehicle(call, v);
        });
        portal.on("delete_vehicle", call -> {
            if (!portal.granted_perms.contains(VEHICLES_PERMISSION)) return PortalServer.fail("You do not have permission to change vehicles");
            Map<String, String> v = find(vehicles(), "v_id", call.get("v_id"));
            if (v == null) return PortalServer.fail("The vehicle was not found");
            vehicles().remove(v);
            return PortalServer.ok();
        });

        portal.on("system_users", call -> {
            JSONArray records = new JSONArray();
            for (Map<String, String> u : users()) {
                records.put(new JSONObject().put("r_id", Integer.parseInt(u.get("r_id"))).put("r_name", u.get("r_name")).put("r_username", u.get("r_username")));
            }
            return PortalServer.ok().put("count", records.length()).put("records", records);
        });
        portal.on("get_user", call -> {
            Map<String, String> u = find(users(), "r_id", call.get("user_id"));
            if (u == null) return PortalServer.fail("The user was not found");
            JSONObject record = new JSONObject().put("r_name", u.get("r_name")).put("r_username", u.get("r_username"))
                .put("r_relation", Integer.parseInt(u.get("r_relation"))).put("r_detail", u.get("r_detail"))
                .put("r_active", Integer.parseInt(u.get("r_active"))).put("r_perms", u.get("r_perms"));
            return PortalServer.ok().put("record", record);
        });
        portal.on("add_user", call -> saveUser(call, null));
        portal.on("edit_user", call -> {
            Map<String, String> u = find(users(), "r_id", call.get("user_id"));
            if (u == null) return PortalServer.fail("The user was not found");
            return saveUser(call, u);
        });
        portal.on("delete_user", call -> {
            Map<String, String> u = find(users(), "r_id", call.get("user_id"));
            if (u == null) return PortalServer.fail("The user was not found");
            users().remove(u);
            return PortalServer.ok();
        });
    }

    /** The vehicles of the resident's address. */
    public List<Map<String, String>> vehicles() {
        return vehicles_by_address.computeIfAbsent(portal.record.get("r_address"), address -> new ArrayList<>());
    }

    /** The system users of the resident's address. */
    public List<Map<String, String>> users() {
        return users_by_address.computeIfAbsent(portal.record.get("r_address"), address -> new ArrayList<>());
    }

    public static Map<String, String> vehicle(int v_id, String make, String model, String year, String color, String desc, String state, String license) {
        Map<String, String> v = new LinkedHashMap<>();
        v.put("v_id", String.valueOf(v_id));
        v.put("v_make", make);
        v.put("v_model", model);
        v.put("v_year", year);
        v.put("v_color", color);
        v.put("v_desc", desc);
        v.put("v_state", state);
        v.put("v_license", license);
        return v;
    }

    public static Map<String, String> user(int r_id, String name, String username, String password, int relation, String detail, int active, String perms) {
        Map<String, String> u = new LinkedHashMap<>();
        u.put("r_id", String.valueOf(r_id));
        u.put("r_name", name);
        u.put("r_username", username);
        u.put("r_password", password);
        u.put("r_relation", String.valueOf(relation));
        u.put("r_detail", detail);
        u.put("r_active", String.valueOf(active));
        u.put("r_perms", perms);
        return u;
    }

    private static Map<String, String> find(List<Map<String, String>> list, String id_key, String id) {
        for (Map<String, String> record : list) {
            if (record.get(id_key).equals(id.trim())) return record;
        }
        return null;
    }

    private JSONObject saveVehicle(PortalServer.Call call, Map<String, String> v) throws JSONException {
        if (!portal.granted_perms.contains(VEHICLES_PERMISSION)) return PortalServer.fail("You do not have permission to change vehicles");

        JSONObject errors = new JSONObject();
        for (String key : new String[] {"v_make", "v_model", "v_color", "v_license"}) {
            if (call.get(key).trim().isEmpty()) errors.put(key, "Required");
        }
        int this_year = Calendar.getInstance().get(Calendar.YEAR);
        if (!call.get("v_year").trim().matches("\\d{4}") || call.getInt("v_year") < 1900 || call.getInt("v_year") > this_year + 1) {
            errors.put("v_year", "Enter a year from 1900 to " + (this_year + 1));
        }
        if (call.get("v_desc").length() > 200) errors.put("v_desc", "At most 200 characters");
        String license = call.get("v_license").trim().toUpperCase();
        for (Map<String, String> other : vehicles()) {
            if (other != v && other.get("v_license").equalsIgnoreCase(license) && !license.isEmpty()) {
                errors.put("v_license", "This licence is already registered at this address");
            }
        }
        if (errors.length() > 0) return new JSONObject().put("res", false).put("msg", errors);
        if (!call.get("v_state").matches("[A-Z]{2}")) return PortalServer.fail("Unknown state");

        if (v == null) {
            v = vehicle(next_v_id++, "", "", "", "", "", "", "");
            vehicles().add(v);
        }
        for (String key : new String[] {"v_make", "v_model", "v_year", "v_color", "v_desc", "v_state"}) {
            v.put(key, call.get(key).trim());
        }
        v.put("v_license", license);
        return PortalServer.ok();
    }

    private JSONObject saveUser(PortalServer.Call call, Map<String, String> u) throws JSONException {
        JSONObject errors = new JSONObject();
        if (call.get("r_name").trim().isEmpty()) errors.put("r_name", "Required");
        String username = call.get("r_username").trim();
        if (!username.matches("[A-Za-z0-9._-]{3,}")) {
            errors.put("r_username", "At least 3 letters, digits, dots, dashes or underscores");
        } else {
            boolean taken = username.equalsIgnoreCase(portal.record.get("r_username"));
            for (List<Map<String, String>> address_users : users_by_address.values()) {
                for (Map<String, String> other : address_users) {
                    if (other != u && other.get("r_username").equalsIgnoreCase(username)) taken = true;
                }
            }
            if (taken) errors.put("r_username", "This username is taken");
        }
        if (u == null && call.get("r_password").length() < 6) errors.put("r_password", "At least 6 characters");
        if (!RELATIONS.contains(call.getInt("r_relation"))) errors.put("r_relation", "Choose a relation");
        if (!call.get("r_active").equals("Y") && !call.get("r_active").equals("N")) errors.put("r_active", "Y or N");
        if (errors.length() > 0) return new JSONObject().put("res", false).put("msg", errors);

        String perms;
        if (call.get("r_perm_all").equals("1")) {
            if (!portal.has_all_perms) return PortalServer.fail("You cannot grant all permissions");
            perms = "ALL";
        } else {
            List<Integer> chosen = new ArrayList<>();
            for (int perm_id : portal.permission_list) {
                if (!call.get("r_perm" + perm_id).equals("1")) continue;
                if (!portal.has_all_perms && !portal.granted_perms.contains(perm_id)) {
                    return PortalServer.fail("You cannot grant a permission you do not hold");
                }
                chosen.add(perm_id);
            }
            perms = new JSONArray(chosen).toString();
        }

        if (u == null) {
            u = user(next_r_id++, "", "", call.get("r_password"), 0, "", 0, "");
            users().add(u);
        }
        u.put("r_name", call.get("r_name").trim());
        u.put("r_username", username);
        u.put("r_relation", String.valueOf(call.getInt("r_relation")));
        u.put("r_detail", call.get("r_detail").trim());
        u.put("r_active", call.get("r_active").equals("Y") ? "1" : "0");
        u.put("r_perms", perms);
        return PortalServer.ok();
    }
}

/*
 * Stand-in for the portal's contacts, information and community directory endpoints: contacts,
 * contact, add_contact, edit_contact, delete_contact, set_primary_contact, information, info,
 * add_info, edit_info, delete_info and community_directory. Contacts and information are kept per
 * resident (by r_id); the directory lists the residents who chose to be listed.
 */
package portal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Contacts {

    static final List<String> CONTACT_TYPES = Arrays.asList("P", "M", "E");
    static final List<String> INFO_TYPES = Arrays.asList("H", "P", "E", "N");

    private final PortalServer portal;

    /** Contacts by resident id: con_id, con_type (P, M, E), con_value, con_desc, con_primary. */
    public final Map<String, List<JSONObject>> contacts = new HashMap<>();
    /** Information entries by resident id: inf_id, inf_type (H, P, E, N), inf_value. */
    public final Map<String, List<JSONObject>> information = new HashMap<>();
    /** The other residents: r_name, a_address, rd_contact, rd_list ("1" when listed). */
    public final List<JSONObject> residents = new ArrayList<>();
    public int next_con_id = 100;
    public int next_inf_id = 100;

    Contacts(PortalServer portal) {
        this.portal = portal;
        try {
            List<JSONObject> own_contacts = contactsOf("1");
            own_contacts.add(contact(1, "P", "5105550143", "Home", 0));
            own_contacts.add(contact(2, "M", "4155550199", "Cell", 1));
            own_contacts.add(contact(3, "M", "4155550123", "Work cell", 0));
            own_contacts.add(contact(4, "E", "ada@example.com", "Personal", 0));
            List<JSONObject> own_information = informationOf("1");
            own_information.add(info(1, "H", "Allergic to penicillin"));
            own_information.add(info(2, "P", "Dog: Rex, golden retriever"));
            own_information.add(info(3, "E", "Call Charles Babbage at 415 555 0100"));
            own_information.add(info(4, "N", "Leave parcels at the side door"));
            residents.add(resident("Charles Babbage", "14 Cedar Lane", "4155550100", "1"));
            residents.add(resident("Grace Hopper", "3 Oak Court", "5105550177", "1"));
            residents.add(resident("Mary Somerville", "8 Birch Road", "5105550188", "1"));
            residents.add(resident("Alan Turing", "21 Oak Court", "5105550166", "0"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }

        portal.on("contacts", call -> list(contactsOf(resident())));
        portal.on("contact", call -> {
            JSONObject contact = find(contactsOf(resident()), "con_id", call.getInt("con_id"));
            return contact == null ? PortalServer.fail("Contact not found") : PortalServer.ok().put("record", contact);
        });
        portal.on("add_contact", call -> saveContact(call, null));
        portal.on("edit_contact", call -> {
            JSONObject contact = find(contactsOf(resident()), "con_id", call.getInt("con_id"));
            return contact == null ? PortalServer.fail("Contact not found") : saveContact(call, contact);
        });
        portal.on("delete_contact", call -> {
            JSONObject contact = find(contactsOf(resident()), "con_id", call.getInt("con_id"));
            if (contact == null) return PortalServer.fail("Contact not found");
            if (contact.getInt("con_primary") == 1) return PortalServer.fail("The primary contact cannot be deleted");
            contactsOf(resident()).remove(contact);
            return PortalServer.ok();
        });
        portal.on("set_primary_contact", call -> {
            JSONObject contact = find(contactsOf(resident()), "con_id", call.getInt("con_id"));
            if (contact == null) return PortalServer.fail("Contact not found");
            for (JSONObject other : contactsOf(resident())) other.put("con_primary", 0);
            contact.put("con_primary", 1);
            return PortalServer.ok();
        });

        portal.on("information", call -> list(informationOf(resident())));
        portal.on("info", call -> {
            JSONObject entry = find(informationOf(resident()), "inf_id", call.getInt("inf_id"));
            return entry == null ? PortalServer.fail("Entry not found") : PortalServer.ok().put("record", entry);
        });
        portal.on("add_info", call -> saveInfo(call, null));
        portal.on("edit_info", call -> {
            JSONObject entry = find(informationOf(resident()), "inf_id", call.getInt("inf_id"));
            return entry == null ? PortalServer.fail("Entry not found") : saveInfo(call, entry);
        });
        portal.on("delete_info", call -> {
            JSONObject entry = find(informationOf(resident()), "inf_id", call.getInt("inf_id"));
            if (entry == null) return PortalServer.fail("Entry not found");
            informationOf(resident()).remove(entry);
            return PortalServer.ok();
        });

        portal.on("community_directory", call -> {
            List<JSONObject> listed = new ArrayList<>();
            if (portal.record.get("rd_list").equals("1")) {
                listed.add(resident(portal.record.get("r_name"), portal.record.get("r_address"), portal.record.get("rd_contact"), "1"));
            }
            for (JSONObject resident : residents) {
                if (resident.getString("rd_list").equals("1")) listed.add(resident);
            }
            listed.sort((a, b) -> a.optString("r_name").compareTo(b.optString("r_name")));
            return list(listed);
        });
    }

    public List<JSONObject> contactsOf(String r_id) {
        return contacts.computeIfAbsent(r_id, key -> new ArrayList<>());
    }

    public List<JSONObject> informationOf(String r_id) {
        return information.computeIfAbsent(r_id, key -> new ArrayList<>());
    }

    /** The resident whose session calls. */
    private String resident() {
        return portal.record.get("r_id");
    }

    private JSONObject saveContact(PortalServer.Call call, JSONObject contact) throws JSONException {
        String con_type = contact == null ? call.get("con_type") : contact.getString("con_type");
        if (!CONTACT_TYPES.contains(con_type)) return PortalServer.fail("Unknown contact type");
        String con_value = call.get("con_value").trim();
        String con_desc = call.get("con_desc").trim();
        JSONObject errors = new JSONObject();
        if (con_value.isEmpty()) {
            errors.put("con_value", con_type.equals("E") ? "Enter an email address" : "Enter a number");
        } else if (con_type.equals("E") && !con_value.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            errors.put("con_value", "Enter a valid email address");
        } else if (!con_type.equals("E") && !con_value.matches("[0-9]{7,15}")) {
            errors.put("con_value", "Enter a valid number");
        }
        if (con_desc.isEmpty()) errors.put("con_desc", "Enter a description");
        else if (con_desc.length() > 40) errors.put("con_desc", "At most 40 characters");
        if (errors.length() > 0) return fieldErrors(errors);

        if (contact == null) {
            contact = contact(next_con_id++, con_type, con_value, con_desc, contactsOf(resident()).isEmpty() ? 1 : 0);
            contactsOf(resident()).add(contact);
        } else {
            contact.put("con_value", con_value).put("con_desc", con_desc);
        }
        return PortalServer.ok().put("con_id", contact.getInt("con_id"));
    }

    private JSONObject saveInfo(PortalServer.Call call, JSONObject entry) throws JSONException {
        String inf_type = entry == null ? call.get("inf_type") : entry.getString("inf_type");
        if (!INFO_TYPES.contains(inf_type)) return PortalServer.fail("Unknown information type");
        String inf_value = call.get("inf_value").trim();
        if (inf_value.isEmpty()) return fieldErrors(new JSONObject().put("inf_value", "Enter the information"));
        if (inf_value.length() > 500) return fieldErrors(new JSONObject().put("inf_value", "At most 500 characters"));

        if (entry == null) {
            entry = info(next_inf_id++, inf_type, inf_value);
            informationOf(resident()).add(entry);
        } else {
            entry.put("inf_value", inf_value);
        }
        return PortalServer.ok().put("inf_id", entry.getInt("inf_id"));
    }

    /** A refusal whose msg maps each field key to its message. */
    private static JSONObject fieldErrors(JSONObject errors) throws JSONException {
        return new JSONObject().put("res", false).put("msg", errors);
    }

    private static JSONObject list(List<JSONObject> rows) throws JSONException {
        return PortalServer.ok().put("count", rows.size()).put("records", new JSONArray(rows));
    }

    private static JSONObject find(List<JSONObject> rows, String id_key, int id) throws JSONException {
        for (JSONObject row : rows) {
            if (row.getInt(id_key) == id) return row;
        }
        return null;
    }

    public static JSONObject contact(int con_id, String con_type, String con_value, String con_desc, int con_primary) throws JSONException {
        return new JSONObject().put("con_id", con_id).put("con_type", con_type).put("con_value", con_value)
            .put("con_desc", con_desc).put("con_primary", con_primary);
    }

    public static JSONObject info(int inf_id, String inf_type, String inf_value) throws JSONException {
        return new JSONObject().put("inf_id", inf_id).put("inf_type", inf_type).put("inf_value", inf_value);
    }

    public static JSONObject resident(String r_name, String a_address, String rd_contact, String rd_list) throws JSONException {
        return new JSONObject().put("r_name", r_name).put("a_address", a_address).put("rd_contact", rd_contact).put("rd_list", rd_list);
    }
}

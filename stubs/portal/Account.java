/*
 * Stand-in for the portal's account, settings and help endpoints: change_username, change_password,
 * resident_photo and new_resident_photo (photos stored and served under images/photos/), resident_data
 * and edit_resident_data, change_directory, get_settings and save_settings, support_contacts and
 * save_support_request. The account itself is PortalServer's record and password.
 */
package portal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Account {

    private final PortalServer portal;

    /** The resident's data by rd_key: "1" call-in instructions, "2" call restrictions. */
    public final Map<String, String> resident_data = new HashMap<>();
    public int resident_data_max_length = 250;
    /** The stored photo's file name, served under images/photos/<r_c_id>/; "" when there is none. */
    public String photo = "";
    private int photo_count = 0;
    /** The four settings by number: "1" and "4" Y/N, "2" and "3" none/primary/all. */
    public final Map<String, String> settings = new LinkedHashMap<>();
    /** The managers' contacts: m_name and a contacts object with phone, email, working_hours. */
    public final List<JSONObject> managers = new ArrayList<>();
    /** Support requests received: type ("1" community, "2" technical) and msg. */
    public final List<Map<String, String>> support_requests = new ArrayList<>();

    Account(PortalServer portal) {
        this.portal = portal;
        resident_data.put("1", "Call the house phone first, then my mobile.");
        resident_data.put("2", "No calls after 22:00.");
        settings.put("1", "Y");
        settings.put("2", "primary");
        settings.put("3", "all");
        settings.put("4", "N");
        try {
            storePhoto(Session.png(Session.square(48, 0x1565C0)), "png");
            managers.add(new JSONObject().put("m_name", "Grace Hopper")
                .put("contacts", new JSONObject().put("phone", "5551234567").put("email", "office@cedar-lane.example").put("working_hours", "Mon-Fri 9:00-17:00")));
            managers.add(new JSONObject().put("m_name", "Alan Turing")
                .put("contacts", new JSONObject().put("phone", "5557654321")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

        portal.on("change_username", this::changeUsername);
        portal.on("change_password", this::changePassword);
        portal.on("resident_photo", call -> PortalServer.ok().put("exists", !photo.isEmpty()).put("image", photo));
        portal.on("new_resident_photo", this::newPhoto);
        portal.on("resident_data", call -> {
            if (!resident_data.containsKey(call.get("rd_key"))) return PortalServer.fail("Unknown resident data");
            return PortalServer.ok().put("record", new JSONObject().put("rd_key", call.get("rd_key")).put("rd_value", resident_data.get(call.get("rd_key"))));
        });
        portal.on("edit_resident_data", this::editResidentData);
        portal.on("change_directory", this::changeDirectory);
        portal.on("get_settings", call -> PortalServer.ok().put("record", new JSONObject((Map<?, ?>) settings)));
        portal.on("save_settings", this::saveSettings);
        portal.on("support_contacts", call -> PortalServer.ok()
            .put("managers", new JSONObject().put("count", managers.size()).put("records", new JSONArray(managers))));
        portal.on("save_support_request", this::saveSupportRequest);
    }

    private static JSONObject fieldErrors(Map<String, String> errors) throws JSONException {
        return new JSONObject().put("res", false).put("msg", new JSONObject((Map<?, ?>) errors));
    }

    private JSONObject changeUsername(PortalServer.Call call) throws JSONException {
        String username = call.get("new_username").trim();
        Map<String, String> errors = new HashMap<>();
        if (username.length() < 3) errors.put("new_username", "The username needs at least 3 characters");
        else if (!username.matches("[A-Za-z0-9_.]+")) errors.put("new_username", "Use only letters, digits, dots and underscores");
        if (!errors.isEmpty()) return fieldErrors(errors);
        portal.record.put("r_username", username);
        return PortalServer.ok();
    }

    private JSONObject changePassword(PortalServer.Call call) throws JSONException {
        Map<String, String> errors = new HashMap<>();
        if (!call.get("current_password").equals(portal.password)) errors.put("current_password", "The current password is wrong");
        if (call.get("new_password").length() < 6) errors.put("new_password", "The new password needs at least 6 characters");
        else if (!call.get("new_password").equals(call.get("confirm_new_password"))) errors.put("confirm_new_password", "The passwords do not match");
        if (!errors.isEmpty()) return fieldErrors(errors);
        portal.password = call.get("new_password");
        return PortalServer.ok();
    }

    private JSONObject newPhoto(PortalServer.Call call) throws JSONException {
        byte[] bytes = call.files.get("new_photo");
        if (bytes == null || bytes.length == 0) return PortalServer.fail("Choose a photo to upload");
        String type = imageType(bytes);
        if (type == null) return PortalServer.fail("The photo must be a JPEG or PNG image");
        storePhoto(bytes, type);
        return PortalServer.ok().put("image", photo);
    }

    private void storePhoto(byte[] bytes, String type) {
        photo_count++;
        photo = "r" + portal.record.get("r_id") + "_" + photo_count + "." + type;
        portal.images.put("photos/" + portal.record.get("r_c_id") + "/" + photo, bytes);
    }

    private static String imageType(byte[] bytes) {
        if (bytes.length > 8 && Arrays.equals(Arrays.copyOf(bytes, 4), new byte[] {(byte) 0x89, 'P', 'N', 'G'})) return "png";
        if (bytes.length > 3 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8) return "jpg";
        return null;
    }

    private JSONObject editResidentData(PortalServer.Call call) throws JSONException {
        String key = call.get("rd_key");
        if (!resident_data.containsKey(key)) return PortalServer.fail("Unknown resident data");
        Map<String, String> errors = new HashMap<>();
        if (call.get("rd_value").length() > resident_data_max_length) errors.put("rd_value", "Keep it under " + resident_data_max_length + " characters");
        if (!errors.isEmpty()) return fieldErrors(errors);
        resident_data.put(key, call.get("rd_value"));
        return PortalServer.ok();
    }

    private JSONObject changeDirectory(PortalServer.Call call) throws JSONException {
        String list = call.get("rd_list");
        String contact = call.get("rd_contact");
        if (!list.equals("Y") && !list.equals("N")) return PortalServer.fail("Unknown directory choice");
        Map<String, String> errors = new HashMap<>();
        if (!contact.matches("[0-9]*")) errors.put("rd_contact", "Use digits only");
        else if (list.equals("Y") && (contact.length() < 7 || contact.length() > 15)) errors.put("rd_contact", "Enter a contact number of 7 to 15 digits");
        if (!errors.isEmpty()) return fieldErrors(errors);
        portal.record.put("rd_list", list.equals("Y") ? "1" : "0");
        portal.record.put("r_directory", portal.record.get("rd_list"));
        portal.record.put("rd_contact", contact);
        return PortalServer.ok().put("rd_list", Integer.parseInt(portal.record.get("rd_list"))).put("rd_contact", contact);
    }

    private JSONObject saveSettings(PortalServer.Call call) throws JSONException {
        Map<String, String> errors = new HashMap<>();
        Map<String, List<String>> allowed = new HashMap<>();
        allowed.put("1", Arrays.asList("Y", "N"));
        allowed.put("2", Arrays.asList("none", "primary", "all"));
        allowed.put("3", Arrays.asList("none", "primary", "all"));
        allowed.put("4", Arrays.asList("Y", "N"));
        for (String number : allowed.keySet()) {
            if (!allowed.get(number).contains(call.get("r_setting_" + number))) errors.put("r_setting_" + number, "Choose one of the options");
        }
        if (!errors.isEmpty()) return fieldErrors(errors);
        for (String number : allowed.keySet()) settings.put(number, call.get("r_setting_" + number));
        return PortalServer.ok();
    }

    private JSONObject saveSupportRequest(PortalServer.Call call) throws JSONException {
        if (!call.get("type").equals("1") && !call.get("type").equals("2")) return PortalServer.fail("Unknown kind of request");
        if (call.get("msg").trim().isEmpty()) return PortalServer.fail("Describe what you need before sending");
        Map<String, String> request = new HashMap<>();
        request.put("type", call.get("type"));
        request.put("msg", call.get("msg"));
        support_requests.add(request);
        return PortalServer.ok();
    }
}

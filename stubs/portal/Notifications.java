/*
 * Stand-in for the portal's notification and gate activity endpoints: notifications, blast_record,
 * access_history (+_for_address, _for_user), access_record (+_for_user), live_requests and
 * live_request_response. It keeps the address's residents, access records with their snapshots,
 * blasts, notifications and live requests in memory, pages the lists by last_id and records each
 * live answer on its request.
 */
package portal;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the portal's notification, blast, gate-history and live-request endpoints from in-memory
 * lists that the constructor seeds and then registers with the portal. Each add method puts its
 * row at index 0, with an id one above the current head, so every list stays newest first, which
 * is the order page() relies on when it takes the rows below last_id. Access lookups match the
 * record's va_r_id against the signed-in or given resident. A blast read marks its notification
 * read. A live answer is stored only once, only as 1 or 2, and only within live_response_window
 * minutes of the request time.
 */
public class Notifications {

    private final PortalServer portal;

    /** Rows per page; a page holds at most limit + 1 rows, the extra one telling of a next page. */
    public int limit = 3;

    /** The residents of the signed-in resident's address (and its system users), by r_id. */
    public final Map<Integer, String> residents = new HashMap<>();
    /** Access records, newest first (va_id descending). */
    public final List<JSONObject> access_records = new ArrayList<>();
    /** Blasts (community messages) by b_id. */
    public final Map<Integer, JSONObject> blasts = new HashMap<>();
    /** The signed-in resident's notifications, newest first (nl_id descending). */
    public final List<JSONObject> notifications = new ArrayList<>();
    /** Live requests at the gate for the signed-in resident, newest first (aa_id descending). */
    public final List<JSONObject> live_requests = new ArrayList<>();

    Notifications(PortalServer portal) {
        this.portal = portal;
        try {
            int r_id = Integer.parseInt(portal.record.get("r_id"));
            residents.put(r_id, portal.record.get("r_name"));
            residents.put(2, "Charles Babbage");
            residents.put(3, "Mary Somerville");

            addAccessRecord(r_id, 1, "Grace Hopper", 1, minutesAgo(60 * 50), "gate-11.png", "ABC 123", "D1234567", "Visit", "", "North gate", "Tom Guard");
            addAccessRecord(2, 1, "Alan Turing", 2, minutesAgo(60 * 30), "", "XYZ 987", "", "Delivery", "", "North gate", "Tom Guard");
            addAccessRecord(r_id, 0, "Unknown caller", 4, minutesAgo(60 * 26), "", "", "", "Not on the list", "Resident denied entry", "South gate", "Eve Guard");
            addAccessRecord(3, 1, "Ada's plumber", 1, minutesAgo(60 * 8), "", "PLM 42", "", "Repair", "", "South gate", "Eve Guard");
            addAccessRecord(r_id, 1, "Emmy Noether", 2, minutesAgo(60 * 5), "gate-15.png", "EMN 100", "N7654321", "Visit", "", "North gate", "Tom Guard");
            addAccessRecord(r_id, 1, "Party guest", 3, minutesAgo(60 * 2), "", "", "", "Event", "", "North gate", "Eve Guard");
            for (JSONObject record : access_records) {
                if (!record.getString("va_snapshot").isEmpty()) {
                    portal.images.put("snapshot/" + portal.record.get("r_c_id") + "/" + record.getString("va_snapshot"), Session.png(Session.square(64, 0x1E5AA8)));
                }
            }

            addBlast(1, "Pool closed on Monday", "The pool is closed on Monday for cleaning.", minutesAgo(60 * 72), "Office Manager");
            addBlast(2, "Gate maintenance", "The north gate opens by hand on Friday from 9:00 to 12:00.", minutesAgo(60 * 20), "Office Manager");

            addNotification(4, 0, "Welcome to the community app", minutesAgo(60 * 80));
            addNotification(3, 1, "Pool closed on Monday", minutesAgo(60 * 72));
            addNotification(1, 11, "Grace Hopper was admitted", minutesAgo(60 * 50));
            addNotification(2, 13, "Unknown caller was denied", minutesAgo(60 * 26));
            addNotification(3, 2, "Gate maintenance", minutesAgo(60 * 20));
            addNotification(1, 15, "Emmy Noether was admitted", minutesAgo(60 * 5));
            addNotification(1, 16, "Party guest was admitted", minutesAgo(60 * 2));

            addLiveRequest("Courier at the north gate", minutesAgo(60 * 24), 0, 0);
            addLiveRequest("Alan Turing", minutesAgo(60 * 3), 1, 1);
            addLiveRequest("Florist", minutesAgo(4), 0, 0);
            addLiveRequest("Grace Hopper", minutesAgo(1), 0, 0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

        portal.on("notifications", call -> PortalServer.page(notifications, "nl_id", call.getInt("last_id"), limit, "records"));
        portal.on("blast_record", this::blastRecord);
        portal.on("access_history", call -> history(call, mine()));
        portal.on("access_history_for_address", call -> history(call, access_records));
        portal.on("access_history_for_user", call -> {
            if (name(call.getInt("user_id")) == null) return PortalServer.fail("No such user at this address");
            return history(call, of(call.getInt("user_id"))).put("user_name", name(call.getInt("user_id")));
        });
        portal.on("access_record", call -> accessRecord(call.getInt("va_id"), own()));
        portal.on("access_record_for_user", call -> {
            if (name(call.getInt("user_id")) == null) return PortalServer.fail("No such user at this address");
            return accessRecord(call.getInt("va_id"), call.getInt("user_id"));
        });
        portal.on("live_requests", call -> PortalServer.page(live_requests, "aa_id", call.getInt("last_id"), limit, "records"));
        portal.on("live_request_response", this::liveResponse);
    }

    /** The name of a resident of the address or of one of its system users; null for neither. */
    private String name(int r_id) {
        if (residents.containsKey(r_id)) return residents.get(r_id);
        for (Map<String, String> user : portal.household.users()) {
            if (user.get("r_id").equals(String.valueOf(r_id))) return user.get("r_name");
        }
        return null;
    }

    public static Calendar minutesAgo(int minutes) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.MINUTE, -minutes);
        return time;
    }

    /** Adds an access record as the newest (va_id 11, 12, ...); an empty snapshot means none. */
    public JSONObject addAccessRecord(int va_r_id, int va_type, String vi_name, int vi_type, Calendar va_time, String va_snapshot,
                                      String plate, String license, String reason, String reason_msg, String gate_name, String gu_name) throws JSONException {
        JSONObject record = new JSONObject()
            .put("va_id", access_records.isEmpty() ? 11 : access_records.get(0).getInt("va_id") + 1)
            .put("va_r_id", va_r_id).put("va_type", va_type).put("vi_name", vi_name).put("vi_type", vi_type)
            .put("va_time", PortalServer.time(va_time)).put("r_name", residents.get(va_r_id))
            .put("va_snapshot", va_snapshot).put("va_vi_plate", plate).put("va_vi_license", license)
            .put("va_reason", reason).put("va_reason_msg", reason_msg).put("gate_name", gate_name).put("gu_name", gu_name);
        if (!va_snapshot.isEmpty()) record.put("va_snapshot_time", PortalServer.time(va_time));
        access_records.add(0, record);
        return record;
    }

    public JSONObject addBlast(int b_id, String subject, String content, Calendar time, String m_name) throws JSONException {
        JSONObject blast = new JSONObject().put("b_id", b_id).put("b_subject", subject).put("b_content", content)
            .put("b_time", PortalServer.time(time)).put("m_name", m_name);
        blasts.put(b_id, blast);
        return blast;
    }

    /** Adds a notification as the newest: reason 1 admitted, 2 denied (item = va_id), 3 blast (item = b_id), others plain notices. */
    public JSONObject addNotification(int nl_reason, int nl_item_id, String text, Calendar time) throws JSONException {
        JSONObject notification = new JSONObject()
            .put("nl_id", notifications.isEmpty() ? 1 : notifications.get(0).getInt("nl_id") + 1)
            .put("nl_reason", nl_reason).put("nl_item_id", nl_item_id).put("nl_text", text).put("nl_read", 0)
            .put("nl_time", PortalServer.time(time));
        notifications.add(0, notification);
        return notification;
    }

    /** Adds a live request as the newest; response 0 none, 1 accepted, 2 denied; guard action 0 none, 1 admitted, 2 denied. */
    public JSONObject addLiveRequest(String vi_name, Calendar time, int response, int gu_action) throws JSONException {
        JSONObject request = new JSONObject()
            .put("aa_id", live_requests.isEmpty() ? 1 : live_requests.get(0).getInt("aa_id") + 1)
            .put("aa_vi_name", vi_name).put("aa_request_time", PortalServer.time(time))
            .put("aa_response", response).put("aa_gu_action", gu_action);
        live_requests.add(0, request);
        return request;
    }

    public JSONObject liveRequest(int aa_id) throws JSONException {
        for (JSONObject request : live_requests) {
            if (request.getInt("aa_id") == aa_id) return request;
        }
        return null;
    }

    private int own() {
        return Integer.parseInt(portal.record.get("r_id"));
    }

    private List<JSONObject> mine() throws JSONException {
        return of(own());
    }

    private List<JSONObject> of(int r_id) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject record : access_records) {
            if (record.getInt("va_r_id") == r_id) rows.add(record);
        }
        return rows;
    }

    private JSONObject history(PortalServer.Call call, List<JSONObject> rows) throws JSONException {
        return PortalServer.page(rows, "va_id", call.getInt("last_id"), limit, "records");
    }

    private JSONObject accessRecord(int va_id, int r_id) throws JSONException {
        for (JSONObject record : access_records) {
            if (record.getInt("va_id") == va_id && record.getInt("va_r_id") == r_id) return PortalServer.ok().put("record", record);
        }
        return PortalServer.fail("Access record not found");
    }

    private JSONObject blastRecord(PortalServer.Call call) throws JSONException {
        for (JSONObject notification : notifications) {
            if (notification.getInt("nl_id") == call.getInt("nl_id") && notification.getInt("nl_reason") == 3
                    && notification.getInt("nl_item_id") == call.getInt("item_id") && blasts.containsKey(call.getInt("item_id"))) {
                notification.put("nl_read", 1);
                return PortalServer.ok().put("record", blasts.get(call.getInt("item_id")));
            }
        }
        return PortalServer.fail("Message not found");
    }

    private JSONObject liveResponse(PortalServer.Call call) throws JSONException {
        JSONObject request = liveRequest(call.getInt("aa_id"));
        if (request == null) return PortalServer.fail("Live request not found");
        int response = call.getInt("response");
        if (response != 1 && response != 2) return PortalServer.fail("Unknown response");
        if (request.getInt("aa_response") != 0) return PortalServer.fail("This request has already been answered");
        JSONObject time = request.getJSONObject("aa_request_time");
        Calendar asked = Calendar.getInstance();
        asked.set(time.getInt("Y"), time.getInt("M") - 1, time.getInt("D"), time.getInt("h"), time.getInt("m"), time.getInt("s"));
        if (asked.getTimeInMillis() < System.currentTimeMillis() - portal.live_response_window * 60000L) {
            return PortalServer.fail("The time to answer this request has passed");
        }
        request.put("aa_response", response);
        return PortalServer.ok();
    }
}

/*
 * Stand-in for the portal's visitor and event endpoints: visitors, previous_visitors,
 * visitor_suggestions, get_visitor_for_edit, add_visitor, edit_visitor, delete_visitor, events,
 * previous_events (paged by offset), get_event_for_edit, add_event, edit_event and delete_event.
 * It keeps each resident's visitors and events in memory, checks the permissions of the visitor
 * types (700 temporary, 800 permanent, 900 events, 1000 denied) and validates the forms.
 */
package portal;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the signed-in resident's visitors and events in memory, seeded with three pass types, four
 * events and eleven visitors, and matched by the r_id string from portal.record. Visitor lists
 * filter by type, and by event for type 3. They split current from past by the past flag, or for
 * type 1 by an end date before today, and sort by name. Saves check the type's permission and
 * collect field errors into msg before creating or filling a row. Dates compare as
 * Y*10000+M*100+D, and 12-hour times become 24-hour {h, m}. Deleted events stay, marked deleted.
 */
public class Visitors {

    public static final String[] DAYS = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};
    /** The permission that manages each visitor type, by type 1..4. */
    public static final int[] PERMISSION = {0, 700, 800, 900, 1000};

    private final PortalServer portal;

    /** Visitors as get_visitor_for_edit sends them, plus r_id, ev_id and past (a finished pass). */
    public final List<JSONObject> visitors = new ArrayList<>();
    /** Events: r_id, ev_id, ev_name, ev_pt_id, ev_s_d, ev_e_d {Y,M,D}, ev_s_t, ev_e_t {h,m}, ev_deleted. */
    public final List<JSONObject> events = new ArrayList<>();
    public final JSONArray pass_types = new JSONArray();
    public int events_limit = 10;
    private int next_vi_id = 1, next_ev_id = 1;

    Visitors(PortalServer portal) {
        this.portal = portal;
        try {
            pass_types.put(passType(1, "Guest", 1)).put(passType(2, "Service", 0)).put(passType(3, "Delivery", 0));

            int party = addEvent("Garden party", 3, 3).getInt("ev_id");
            addEvent("Book club", 10, 10).put("ev_s_t", hm(19, 0)).put("ev_e_t", hm(21, 0));
            int dinner = addEvent("Winter dinner", -30, -30).getInt("ev_id");
            addEvent("Cancelled picnic", 5, 5).put("ev_deleted", 1);

            addVisitor(1, "Grace Hopper", 0, 7, false).put("vi_plate", "GH-101").put("vi_notification", new JSONArray().put(2));
            addVisitor(1, "Alan Turing", 0, 2, false).put("vi_email", "alan@example.com");
            addVisitor(1, "Charles Babbage", -40, -38, true);
            addVisitor(2, "Mary Somerville", 0, 0, false).put("vi_notes", "Housekeeper");
            addVisitor(2, "John Herschel", 0, 0, false);
            addVisitor(2, "Michael Faraday", 0, 0, true);
            addVisitor(3, "Augusta Byron", 3, 3, false).put("ev_id", party);
            addVisitor(3, "William King", 3, 3, false).put("ev_id", party);
            addVisitor(3, "Lord Byron", -30, -30, true).put("ev_id", dinner);
            addVisitor(4, "Eve Dropper", 0, 0, true);
            addVisitor(4, "Mallory Mallet", 0, 0, true);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }

        portal.on("visitors", call -> list(call, false));
        portal.on("previous_visitors", call -> list(call, true));
        portal.on("visitor_suggestions", this::suggestions);
        portal.on("get_visitor_for_edit", this::visitorForEdit);
        portal.on("add_visitor", call -> saveVisitor(call, false));
        portal.on("edit_visitor", call -> saveVisitor(call, true));
        portal.on("delete_visitor", this::deleteVisitor);
        portal.on("events", call -> eventsPage(call, false));
        portal.on("previous_events", call -> eventsPage(call, true));
        portal.on("get_event_for_edit", this::eventForEdit);
        portal.on("add_event", call -> saveEvent(call, false));
        portal.on("edit_event", call -> saveEvent(call, true));
        portal.on("delete_event", this::deleteEvent);
    }

    /** A visitor of the resident, from today + start_days to today + end_days, all days, all day. */
    public JSONObject addVisitor(int vi_type, String vi_name, int start_days, int end_days, boolean past) throws JSONException {
        JSONObject visitor = new JSONObject().put("r_id", resident()).put("vi_id", next_vi_id++).put("vi_type", vi_type).put("ev_id", 0)
            .put("past", past).put("vi_name", vi_name).put("vi_pt_id", 1).put("vi_s_d", day(start_days)).put("vi_e_d", day(end_days))
            .put("vi_s_t", hm(0, 0)).put("vi_e_t", hm(23, 59)).put("vi_days", new JSONArray(DAYS)).put("vi_plate", "").put("vi_license", "")
            .put("vi_notes", "").put("vi_one_time", 0).put("vi_email", "").put("vi_notification", new JSONArray());
        visitors.add(visitor);
        return visitor;
    }

    /** An event of the resident, from today + start_days to today + end_days. */
    public JSONObject addEvent(String ev_name, int start_days, int end_days) throws JSONException {
        JSONObject event = new JSONObject().put("r_id", resident()).put("ev_id", next_ev_id++).put("ev_name", ev_name).put("ev_pt_id", 1)
            .put("ev_s_d", day(start_days)).put("ev_e_d", day(end_days)).put("ev_s_t", hm(0, 0)).put("ev_e_t", hm(23, 59)).put("ev_deleted", 0);
        events.add(event);
        return event;
    }

    // Visitors ------------------------------------------------------------------------------------

    private JSONObject list(PortalServer.Call call, boolean previous) throws JSONException {
        int vi_type = call.getInt("vi_type");
        if (vi_type < 1 || vi_type > 4) return PortalServer.fail("Unknown visitor type");
        JSONArray out = new JSONArray();
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject visitor : visitors) {
            if (!visitor.getString("r_id").equals(resident()) || visitor.getInt("vi_type") != vi_type) continue;
            if (vi_type == 3 && visitor.getInt("ev_id") != call.getInt("ev_id")) continue;
            // An event's past list shows all its visitors; denied visitors are only listed there.
            boolean finished = visitor.getBoolean("past") || (vi_type == 1 && date(visitor.getJSONObject("vi_e_d")) < date(day(0)));
            if (vi_type == 3 && previous) finished = true;
            if (finished == previous) rows.add(visitor);
        }
        rows.sort(Comparator.comparing(row -> row.optString("vi_name")));
        for (JSONObject row : rows) out.put(new JSONObject().put("vi_id", row.getInt("vi_id")).put("vi_name", row.getString("vi_name")));
        return PortalServer.ok().put("count", out.length()).put("records", out);
    }

    private JSONObject suggestions(PortalServer.Call call) throws JSONException {
        String term = call.get("term").trim().toLowerCase();
        JSONArray out = new JSONArray();
        for (int i = visitors.size() - 1; i >= 0 && out.length() < 10; i--) {
            JSONObject visitor = visitors.get(i);
            if (visitor.getString("r_id").equals(resident()) && term.length() >= 2 && visitor.getString("vi_name").toLowerCase().startsWith(term)) {
                out.put(visitor);
            }
        }
        return PortalServer.ok().put("count", out.length()).put("records", out);
    }

    private JSONObject visitorForEdit(PortalServer.Call call) throws JSONException {
        JSONObject data = PortalServer.ok().put("pass_types", pass_types).put("contacts", contacts());
        if (call.getInt("vi_id") != 0) {
            JSONObject visitor = visitor(call.getInt("vi_id"));
            if (visitor == null) return PortalServer.fail("This visitor no longer exists");
            data.put("record", visitor);
        }
        if (call.getInt("ev_id") != 0) {
            JSONObject event = event(call.getInt("ev_id"));
            if (event == null) return PortalServer.fail("This event no longer exists");
            data.put("event", new JSONObject().put("ev_name", event.getString("ev_name")));
        }
        return data;
    }

    private JSONObject saveVisitor(PortalServer.Call call, boolean edit) throws JSONException {
        int vi_type = call.getInt("vi_type");
        if (vi_type < 1 || vi_type > 4) return PortalServer.fail("Unknown visitor type");
        if (!portal.granted_perms.contains(PERMISSION[vi_type])) return PortalServer.fail("You do not have permission to manage these visitors");
        JSONObject visitor = edit ? visitor(call.getInt("vi_id")) : null;
        if (edit && (visitor == null || visitor.getInt("vi_type") != vi_type)) return PortalServer.fail("This visitor no longer exists");
        JSONObject event = null;
        if (vi_type == 3) {
            event = event(call.getInt("ev_id"));
            if (event == null || event.getInt("ev_deleted") == 1) return PortalServer.fail("This event no longer exists");
        }

        JSONObject errors = new JSONObject();
        if (call.get("vi_name").trim().isEmpty()) errors.put("vi_name", "Enter the visitor's name");
        JSONObject s_d = null, e_d = null, s_t = null, e_t = null;
        if (vi_type == 1 || vi_type == 2) {
            if (passType(call.getInt("vi_pt_id")) == null) errors.put("vi_pt_id", "Choose a pass type");
            s_t = time(call, "vi_s_t");
            e_t = time(call, "vi_e_t");
            if (s_t == null) errors.put("vi_s_t", "Choose a start time");
            if (e_t == null) errors.put("vi_e_t", "Choose an end time");
            else if (s_t != null && minutes(e_t) <= minutes(s_t)) errors.put("vi_e_t", "The end time must be after the start time");
            if (days(call).length() == 0) errors.put("vi_days", "Choose at least one day");
        }
        if (vi_type == 1) {
            s_d = date(call.get("vi_s_d"));
            e_d = date(call.get("vi_e_d"));
            if (s_d == null) errors.put("vi_s_d_display", "Choose a start date");
            else if (!edit && date(s_d) < date(day(0))) errors.put("vi_s_d_display", "The start date has passed");
            if (e_d == null) errors.put("vi_e_d_display", "Choose an end date");
            else if (s_d != null && date(e_d) < date(s_d)) errors.put("vi_e_d_display", "The end date is before the start date");
        }
        if (vi_type != 4 && !call.get("vi_email").isEmpty() && !call.get("vi_email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            errors.put("vi_email", "Enter a valid email address");
        }
        if (errors.length() > 0) return new JSONObject().put("res", false).put("msg", errors);

        if (visitor == null) {
            visitor = addVisitor(vi_type, "", 0, 0, vi_type == 4);
            if (event != null) visitor.put("ev_id", event.getInt("ev_id")).put("vi_s_d", event.get("ev_s_d")).put("vi_e_d", event.get("ev_e_d"));
            if (vi_type == 1) visitor.put("vi_one_time", call.getInt("vi_one_time") == 1 ? 1 : 0);
        }
        visitor.put("vi_name", call.get("vi_name").trim()).put("vi_plate", call.get("vi_plate")).put("vi_license", call.get("vi_license"))
            .put("vi_notes", call.get("vi_notes")).put("vi_email", call.get("vi_email"));
        if (vi_type == 1 || vi_type == 2) {
            visitor.put("vi_pt_id", call.getInt("vi_pt_id")).put("vi_s_t", s_t).put("vi_e_t", e_t).put("vi_days", days(call));
        }
        if (vi_type == 1) visitor.put("vi_s_d", s_d).put("vi_e_d", e_d);
        JSONArray notification = new JSONArray();
        for (String group : new String[] {"M", "E"}) {
            JSONArray list = contacts().optJSONArray(group);
            for (int i = 0; list != null && i < list.length(); i++) {
                int con_id = list.getJSONObject(i).getInt("con_id");
                if (call.getInt("vi_noti_" + con_id) == 1) notification.put(con_id);
            }
        }
        visitor.put("vi_notification", notification);
        return PortalServer.ok();
    }

    private JSONObject deleteVisitor(PortalServer.Call call) throws JSONException {
        int vi_type = call.getInt("vi_type");
        if (vi_type < 1 || vi_type > 4) return PortalServer.fail("Unknown visitor type");
        if (!portal.granted_perms.contains(PERMISSION[vi_type])) return PortalServer.fail("You do not have permission to manage these visitors");
        JSONObject visitor = visitor(call.getInt("vi_id"));
        if (visitor == null || visitor.getInt("vi_type") != vi_type) return PortalServer.fail("This visitor no longer exists");
        visitors.remove(visitor);
        return PortalServer.ok();
    }

    // Events --------------------------------------------------------------------------------------

    /** One page from offset: at most limit + 1 rows, count = rows in this reply. */
    private JSONObject eventsPage(PortalServer.Call call, boolean previous) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject event : events) {
            if (!event.getString("r_id").equals(resident())) continue;
            boolean finished = event.getInt("ev_deleted") == 1 || date(event.getJSONObject("ev_e_d")) < date(day(0));
            if (finished == previous) rows.add(event);
        }
        Comparator<JSONObject> by_start = Comparator.comparing(row -> date(row.optJSONObject("ev_s_d")));
        rows.sort(previous ? by_start.reversed() : by_start);
        int offset = Math.max(0, call.getInt("offset"));
        JSONArray out = new JSONArray();
        for (int i = offset; i < rows.size() && out.length() <= events_limit; i++) {
            JSONObject row = rows.get(i);
            JSONObject record = new JSONObject().put("ev_id", row.getInt("ev_id")).put("ev_name", row.getString("ev_name"));
            if (previous) record.put("ev_deleted", row.getInt("ev_deleted"));
            out.put(record);
        }
        return PortalServer.ok().put("count", out.length()).put("limit", events_limit).put("offset", offset).put("records", out);
    }

    private JSONObject eventForEdit(PortalServer.Call call) throws JSONException {
        JSONObject data = PortalServer.ok().put("pass_types", pass_types);
        if (call.getInt("ev_id") != 0) {
            JSONObject event = event(call.getInt("ev_id"));
            if (event == null) return PortalServer.fail("This event no longer exists");
            data.put("record", event);
        }
        return data;
    }

    private JSONObject saveEvent(PortalServer.Call call, boolean edit) throws JSONException {
        if (!portal.granted_perms.contains(900)) return PortalServer.fail("You do not have permission to manage events");
        JSONObject event = edit ? event(call.getInt("ev_id")) : null;
        if (edit && (event == null || event.getInt("ev_deleted") == 1)) return PortalServer.fail("This event no longer exists");

        JSONObject errors = new JSONObject();
        if (call.get("ev_name").trim().isEmpty()) errors.put("ev_name", "Enter the event's name");
        if (passType(call.getInt("vi_pt_id")) == null) errors.put("vi_pt_id", "Choose a pass type");
        JSONObject s_d = date(call.get("vi_s_d")), e_d = date(call.get("vi_e_d"));
        JSONObject s_t = time(call, "vi_s_t"), e_t = time(call, "vi_e_t");
        if (s_d == null) errors.put("vi_s_d_display", "Choose a start date");
        else if (!edit && date(s_d) < date(day(0))) errors.put("vi_s_d_display", "The start date has passed");
        if (e_d == null) errors.put("vi_e_d_display", "Choose an end date");
        else if (s_d != null && date(e_d) < date(s_d)) errors.put("vi_e_d_display", "The end date is before the start date");
        if (s_t == null) errors.put("vi_s_t", "Choose a start time");
        if (e_t == null) errors.put("vi_e_t", "Choose an end time");
        else if (s_t != null && s_d != null && e_d != null && date(s_d) == date(e_d) && minutes(e_t) <= minutes(s_t)) {
            errors.put("vi_e_t", "The end time must be after the start time");
        }
        if (errors.length() > 0) return new JSONObject().put("res", false).put("msg", errors);

        if (event == null) event = addEvent("", 0, 0);
        event.put("ev_name", call.get("ev_name").trim()).put("ev_pt_id", call.getInt("vi_pt_id")).put("ev_s_d", s_d).put("ev_e_d", e_d)
            .put("ev_s_t", s_t).put("ev_e_t", e_t);
        return PortalServer.ok();
    }

    private JSONObject deleteEvent(PortalServer.Call call) throws JSONException {
        if (!portal.granted_perms.contains(900)) return PortalServer.fail("You do not have permission to manage events");
        JSONObject event = event(call.getInt("ev_id"));
        if (event == null || event.getInt("ev_deleted") == 1) return PortalServer.fail("This event no longer exists");
        // A deleted event stays among the past events, marked deleted.
        event.put("ev_deleted", 1);
        return PortalServer.ok();
    }

    // Helpers -------------------------------------------------------------------------------------

    private String resident() {
        return portal.record.get("r_id");
    }

    private JSONObject visitor(int vi_id) throws JSONException {
        for (JSONObject visitor : visitors) {
            if (visitor.getInt("vi_id") == vi_id && visitor.getString("r_id").equals(resident())) return visitor;
        }
        return null;
    }

    private JSONObject event(int ev_id) throws JSONException {
        for (JSONObject event : events) {
            if (event.getInt("ev_id") == ev_id && event.getString("r_id").equals(resident())) return event;
        }
        return null;
    }

    private JSONObject passType(int pt_id) throws JSONException {
        for (int i = 0; i < pass_types.length(); i++) {
            if (pass_types.getJSONObject(i).getInt("pt_id") == pt_id) return pass_types.getJSONObject(i);
        }
        return null;
    }

    private static JSONObject passType(int pt_id, String pt_type, int pt_default) throws JSONException {
        return new JSONObject().put("pt_id", pt_id).put("pt_type", pt_type).put("pt_default", pt_default);
    }

    /** The resident's contacts that can be told of a visitor, from the contacts: groups "M" (mobile) and "E" (email). */
    private JSONObject contacts() throws JSONException {
        JSONObject groups = new JSONObject();
        for (JSONObject contact : portal.contacts.contactsOf(resident())) {
            String type = contact.getString("con_type");
            if (!type.equals("M") && !type.equals("E")) continue;
            if (!groups.has(type)) groups.put(type, new JSONArray());
            groups.getJSONArray(type).put(new JSONObject().put("con_id", contact.getInt("con_id")).put("con_desc", contact.getString("con_desc") + ": " + contact.getString("con_value")));
        }
        return groups;
    }

    /** The days sent as vi_mon .. vi_sun = "1". */
    private static JSONArray days(PortalServer.Call call) {
        JSONArray days = new JSONArray();
        for (String day : DAYS) {
            if (call.getInt("vi_" + day) == 1) days.put(day);
        }
        return days;
    }

    /** Today + offset days as {Y, M, D}, M counting from 1. */
    private static JSONObject day(int offset) throws JSONException {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return new JSONObject().put("Y", c.get(Calendar.YEAR)).put("M", c.get(Calendar.MONTH) + 1).put("D", c.get(Calendar.DAY_OF_MONTH));
    }

    /** A "Y-M-D" date as {Y, M, D}, or null. */
    private static JSONObject date(String text) throws JSONException {
        String[] parts = text.split("-");
        if (parts.length != 3) return null;
        try {
            int y = Integer.parseInt(parts[0]), m = Integer.parseInt(parts[1]), d = Integer.parseInt(parts[2]);
            if (m < 1 || m > 12 || d < 1 || d > 31) return null;
            return new JSONObject().put("Y", y).put("M", m).put("D", d);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int date(JSONObject ymd) {
        return ymd.optInt("Y") * 10000 + ymd.optInt("M") * 100 + ymd.optInt("D");
    }

    /** A 12-hour time sent as prefix_h, prefix_m, prefix_ampm, as {h, m} in 24 hours, or null. */
    private static JSONObject time(PortalServer.Call call, String prefix) throws JSONException {
        int h = call.getInt(prefix + "_h"), m = call.getInt(prefix + "_m");
        String ampm = call.get(prefix + "_ampm");
        if (h < 1 || h > 12 || m < 0 || m > 59 || !(ampm.equals("am") || ampm.equals("pm"))) return null;
        return hm(h % 12 + (ampm.equals("pm") ? 12 : 0), m);
    }

    private static JSONObject hm(int h, int m) throws JSONException {
        return new JSONObject().put("h", h).put("m", m);
    }

    private static int minutes(JSONObject hm) {
        return hm.optInt("h") * 60 + hm.optInt("m");
    }
}

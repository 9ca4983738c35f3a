/*
 * Drives the temporary, permanent and event visitor lists, the events list and the
 * previous-visitor screens on Robolectric. It checks views, options menus and what the portal
 * object stores in its visitors and events lists. menu() builds options menus through the
 * activity's panel callbacks, giving a Menu whose items the tests read and select. openForm takes
 * a form's menu before its data arrives, then waits past the FormWatcher's one-second start so
 * later edits are seen. rows lays the RecyclerView out at a fixed size so its children can be read
 * by text, and clickRow relies on that layout. Permissions 700, 800 and 900 gate temporary
 * visitors, permanent visitors and events.
 */
package com.evlerel.system.evlerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** Visitors, events and previous visitors, from the drawer, against the portal stand-in. */
public class VisitorsTest extends AppTestBase {

    // Helpers ------------------------------------------------------------------------------------

    /** The rows' texts of the list on top, once it shows at least `count` rows. */
    private List<String> rows(int list_id, int text_id, int count) {
        // top() is read once, so the list belongs to whatever fragment is on top when rows is
        // called.
        RecyclerView list = top().getView().findViewById(list_id);
        List<String> texts = new ArrayList<>();
        waitFor(() -> {
            // Measure and layout run on every poll, because RecyclerView attaches children only
            // during layout. The 20000-pixel height lets every row, such as 14 events plus the end
            // row, be a child at once instead of only a screen's worth.
            list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 720, 20000);
            // Cleared on each poll so that a retry does not append the same names twice.
            texts.clear();
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView text = list.getChildAt(i).findViewById(text_id);
                // Children without text_id are skipped, so the count covers only rows that carry
                // the text.
                if (text != null) texts.add(text.getText().toString());
            }
            // Stops at "at least" count, so extra rows do not keep the wait going; callers compare
            // the whole returned list.
            return texts.size() >= count;
        });
        return texts;
    }

    private void clickRow(int list_id, int text_id, String text) {
        RecyclerView list = top().getView().findViewById(list_id);
        // Reads the current children without laying out, so rows() must have run first to attach
        // them.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = list.getChildAt(i).findViewById(text_id);
            if (row != null && row.getText().toString().equals(text)) {
                assertTrue(list.getChildAt(i).performClick());
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The options menu as the activity and the fragments on top make it. */
    private Menu menu() {
        // A fresh RoboMenu per call. onCreatePanelMenu lets the activity and its fragments add
        // items, and onPreparePanel applies their visibility and enabled states.
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    private void select(MenuItem item) {
        // Refuses hidden or disabled items, so a test cannot select what the screen does not
        // offer.
        assertTrue(item.isVisible() && item.isEnabled());
        // Dispatched as an options item selection; idling then runs the navigation or request it
        // queued.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends View> T view(int id) {
        return top().getView().findViewById(id);
    }

    /**
     * Waits for a form of the given class and its reply, then past the FormWatcher's one second
     * start; returns the form's menu, made before the reply as the activity makes it.
     */
    private Menu openForm(Class<? extends androidx.fragment.app.Fragment> type, int form_id) {
        waitForTop(type);
        // The menu is taken as soon as the form is on top and before its reply, so items the form
        // changes once its data arrives are read later from this same object.
        Menu menu = menu();
        // A visible form with the progress view gone marks the reply as handled.
        waitFor(() -> view(form_id).getVisibility() == View.VISIBLE && view(R.id.progress).getVisibility() == View.GONE);
        try {
            // A real sleep of 1200 ms, because the FormWatcher's start is one second of wall time;
            // idling afterwards runs whatever became due.
            Thread.sleep(1200);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return menu;
    }

    private JSONObject stored(List<JSONObject> records, String key, String value) {
        for (JSONObject record : records) {
            // optString gives "" for a missing key, so such records match only an empty value. The
            // first match is returned, and null when none match.
            if (record.optString(key).equals(value)) return record;
        }
        return null;
    }

    /** Waits without running the main thread's queue, so replies that arrive meanwhile wait there. */
    private void waitWithoutIdling(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 10 seconds and only sleeps, so replies that arrive meanwhile
        // stay queued until a later idle.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private void confirmDelete() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button is the confirming one in these delete dialogs; idling runs the
        // delete request it starts.
        assertTrue(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Visitors ------------------------------------------------------------------------------------

    @Test
    public void temporaryVisitorIsAddedFromASuggestion() throws Exception {
        loggedIn();
        openDrawerItem(R.id.nav_temporary_visitors);
        waitForTop(VisitorsFragment.class);
        assertEquals("Temporary visitors", activity.getTitle().toString());
        // Temporary visitors start with two rows.
        assertEquals(List.of("Alan Turing", "Grace Hopper"), rows(R.id.recycler_view, R.id.vi_name, 2));

        select(menu().findItem(R.id.menu_add_visitor));
        Menu menu = openForm(VisitorFragment.class, R.id.form_layout);
        // A temporary visitor shows the start-date layout and the one-time option; a permanent
        // visitor hides the start date.
        assertEquals(View.VISIBLE, view(R.id.vi_s_d_layout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.vi_one_time).getVisibility());
        // A new record offers no delete item.
        assertFalse(menu.findItem(R.id.menu_delete).isVisible());
        AutoCompleteTextView name = view(R.id.vi_name_field);
        name.setText("gr");
        assertTrue(menu.findItem(R.id.menu_save).isEnabled());
        // The user types on while the reply for "gr" is on its way: it is shown after that
        // keystroke, and its row is tapped once the lookup for "gra" has started.
        waitWithoutIdling(() -> portal.last("visitor_suggestions") != null && repliesPosted());
        // The first lookup carried only the two letters typed so far.
        assertEquals("gr", portal.last("visitor_suggestions").get("term"));
        name.setText("gra");
        // Idling here delivers the queued reply for the shorter term after the third letter was
        // typed.
        shadowOf(Looper.getMainLooper()).idle();
        // Waits, again without idling, until the lookup for the longer term has started, so its
        // reply stays queued.
        waitWithoutIdling(() -> "gra".equals(portal.last("visitor_suggestions").get("term")));
        // The adapter still holds the single match from the shorter term's reply.
        assertEquals(1, name.getAdapter().getCount());
        // A parent from the form is passed so getView can inflate a row to read its name.
        TextView suggestion = name.getAdapter().getView(0, null, (LinearLayout) view(R.id.form_layout)).findViewById(R.id.vi_name);
        assertEquals("Grace Hopper", suggestion.getText().toString());
        // Calling the listener directly with position 0 picks the first suggestion, which fills
        // the name, the plate and the notification switches.
        name.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals("Grace Hopper", name.getText().toString());
        assertEquals("GH-101", ((EditText) view(R.id.vi_plate_input)).getText().toString());
        // Notification switches are found by the tag "vi_noti_" plus their code; code 2 came from
        // the suggestion.
        Switch mobile = top().getView().findViewWithTag("vi_noti_2");
        assertTrue(mobile.isChecked());

        // Renaming after picking keeps the other filled fields, so a new visitor is saved rather
        // than the suggested one.
        name.setText("Grace Murray");
        ((EditText) view(R.id.vi_notes_input)).setText("Brings the cake");
        ((Switch) top().getView().findViewWithTag("vi_noti_4")).setChecked(true);
        assertTrue(menu.findItem(R.id.menu_save).isEnabled());
        select(menu.findItem(R.id.menu_save));

        waitForTop(VisitorsFragment.class);
        assertEquals(List.of("Alan Turing", "Grace Hopper", "Grace Murray"), rows(R.id.recycler_view, R.id.vi_name, 3));
        JSONObject added = stored(portal.visitors.visitors, "vi_name", "Grace Murray");
        // Temporary visitors are stored with vi_type 1; event visitors use 3, as a later test
        // checks.
        assertEquals(1, added.getInt("vi_type"));
        assertEquals("GH-101", added.getString("vi_plate"));
        assertEquals("Brings the cake", added.getString("vi_notes"));
        // Codes 2 (from the suggestion) and 4 (switched on here) are stored as an array.
        assertEquals("[2,4]", added.getJSONArray("vi_notification").toString());
        // A new temporary visitor keeps all seven days.
        assertEquals(7, added.getJSONArray("vi_days").length());
    }

    @Test
    public void permanentVisitorIsEditedAndAnotherDeleted() throws Exception {
        loggedIn();
        openDrawerItem(R.id.nav_permanent_visitors);
        waitForTop(VisitorsFragment.class);
        assertEquals(List.of("John Herschel", "Mary Somerville"), rows(R.id.recycler_view, R.id.vi_name, 2));

        clickRow(R.id.recycler_view, R.id.vi_name, "Mary Somerville");
        Menu menu = openForm(VisitorFragment.class, R.id.form_layout);
        assertEquals("Permanent visitor", activity.getTitle().toString());
        assertEquals(View.VISIBLE, view(R.id.vi_pt_layout).getVisibility());
        // Permanent visitors show the vi_pt layout and hide the start date.
        assertEquals(View.GONE, view(R.id.vi_s_d_layout).getVisibility());
        assertEquals("Housekeeper", ((EditText) view(R.id.vi_notes_input)).getText().toString());
        assertEquals("Guest", ((EditText) view(R.id.vi_pt_field)).getText().toString());
        assertTrue(menu.findItem(R.id.menu_delete).isVisible());
        ((EditText) view(R.id.vi_name_field)).setText("Mary Fairfax");
        ((android.widget.CompoundButton) view(R.id.vi_sun)).setChecked(false);
        select(menu.findItem(R.id.menu_save));

        waitForTop(VisitorsFragment.class);
        assertEquals(List.of("John Herschel", "Mary Fairfax"), rows(R.id.recycler_view, R.id.vi_name, 2));
        JSONObject edited = stored(portal.visitors.visitors, "vi_name", "Mary Fairfax");
        // The edit request carries the stored record's id, so the record is updated in place.
        assertEquals(String.valueOf(edited.getInt("vi_id")), portal.last("edit_visitor").get("vi_id"));
        assertEquals(6, edited.getJSONArray("vi_days").length());
        assertEquals(activity.getString(R.string.banner_changes_saved), ((TextView) activity.findViewById(R.id.notification_banner)).getText().toString());

        clickRow(R.id.recycler_view, R.id.vi_name, "John Herschel");
        menu = openForm(VisitorFragment.class, R.id.form_layout);
        select(menu.findItem(R.id.menu_delete));
        confirmDelete();
        waitForTop(VisitorsFragment.class);
        // Waits for the portal to drop the record before reading the reloaded rows.
        waitFor(() -> stored(portal.visitors.visitors, "vi_name", "John Herschel") == null);
        assertEquals(List.of("Mary Fairfax"), rows(R.id.recycler_view, R.id.vi_name, 1));
    }

    @Test
    public void anEmptyNameIsRefusedAndTheReasonShowsOnTheForm() {
        loggedIn();
        openDrawerItem(R.id.nav_temporary_visitors);
        waitForTop(VisitorsFragment.class);
        rows(R.id.recycler_view, R.id.vi_name, 2);
        int before = portal.visitors.visitors.size();
        select(menu().findItem(R.id.menu_add_visitor));
        Menu menu = openForm(VisitorFragment.class, R.id.form_layout);
        ((EditText) view(R.id.vi_plate_input)).setText("ZX-9");
        ((EditText) view(R.id.vi_email_input)).setText("not an address");
        select(menu.findItem(R.id.menu_save));

        EditText name = view(R.id.vi_name_field);
        waitFor(() -> name.getError() != null);
        assertEquals("Enter the visitor's name", name.getError().toString());
        assertEquals("Enter a valid email address", ((EditText) view(R.id.vi_email_input)).getError().toString());
        assertTrue(top() instanceof VisitorFragment);
        // The refused save stored nothing.
        assertEquals(before, portal.visitors.visitors.size());
    }

    @Test
    public void aVisitorGoneFromThePortalShowsWhyAndLeavesTheForm() {
        loggedIn();
        openDrawerItem(R.id.nav_temporary_visitors);
        waitForTop(VisitorsFragment.class);
        rows(R.id.recycler_view, R.id.vi_name, 2);
        // The record is removed before its row is tapped, so the form's load is refused.
        portal.visitors.visitors.remove(stored(portal.visitors.visitors, "vi_name", "Alan Turing"));
        clickRow(R.id.recycler_view, R.id.vi_name, "Alan Turing");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This visitor no longer exists", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button closes the dialog and returns to the list instead of leaving an
        // empty form.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForTop(VisitorsFragment.class);
    }

    @Test
    public void withoutTheTemporaryVisitorPermissionTheListAndFormAreReadOnly() {
        // Only 700 is removed, so the permanent list below keeps its rights.
        portal.granted_perms.remove(Integer.valueOf(700));
        loggedIn();
        openDrawerItem(R.id.nav_temporary_visitors);
        waitForTop(VisitorsFragment.class);
        TextView note = view(R.id.perm_note);
        assertEquals(View.VISIBLE, note.getVisibility());
        assertEquals(activity.getString(R.string.visitor_no_permission_1), note.getText().toString());
        assertFalse(menu().findItem(R.id.menu_add_visitor).isVisible());

        rows(R.id.recycler_view, R.id.vi_name, 2);
        clickRow(R.id.recycler_view, R.id.vi_name, "Grace Hopper");
        Menu menu = openForm(VisitorFragment.class, R.id.form_layout);
        assertEquals(View.VISIBLE, view(R.id.perm_note).getVisibility());
        // In a read-only form the name is not focusable, the date field is disabled, and save and
        // delete are hidden.
        assertFalse(view(R.id.vi_name_field).isFocusable());
        assertFalse(view(R.id.vi_s_d_field).isEnabled());
        assertFalse(menu.findItem(R.id.menu_save).isVisible());
        assertFalse(menu.findItem(R.id.menu_delete).isVisible());

        // The permanent visitors (800) stay open to changes.
        openDrawerItem(R.id.nav_permanent_visitors);
        waitForTop(VisitorsFragment.class);
        // The same fragment class, opened for permanent visitors, hides the note under permission
        // 800.
        assertEquals(View.GONE, view(R.id.perm_note).getVisibility());
        assertTrue(menu().findItem(R.id.menu_add_visitor).isVisible());
    }

    // Events --------------------------------------------------------------------------------------

    private void pickDate(int field_id, Calendar day) {
        click(field_id);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months and DatePickerDialog months are both zero-based, so the month passes
        // through unchanged.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void pickTime(int field_id, int hour, int minute) {
        click(field_id);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The hour is in 24-hour form, so 18 means six in the evening.
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static Calendar inDays(int days) {
        Calendar day = Calendar.getInstance();
        // Counted from now; add rolls over month ends, so inDays(5) near a month's end lands in
        // the next month.
        day.add(Calendar.DAY_OF_MONTH, days);
        return day;
    }

    private void clickEditIcon(String event) {
        RecyclerView list = view(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.ev_name);
            if (name != null && name.getText().toString().equals(event)) {
                // The edit icon opens the event form, whereas tapping the row opens the event's
                // visitors.
                assertTrue(list.getChildAt(i).findViewById(R.id.ev_edit_icon).performClick());
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no event " + event);
    }

    @Test
    public void eventsArePagedAndAnEventIsAddedWithItsDatesAndTimes() throws Exception {
        // Twelve events are added before login, giving 14 with the two that already exist.
        for (int i = 1; i <= 12; i++) portal.visitors.addEvent("Meeting " + i, 20 + i, 20 + i);
        loggedIn();
        openDrawerItem(R.id.nav_events);
        waitForTop(EventsFragment.class);
        assertEquals("Events", activity.getTitle().toString());
        // Waits for all 14 names, which are only present once more than one page has loaded.
        List<String> events = rows(R.id.recyclerView, R.id.ev_name, 14);
        assertEquals(List.of("Garden party", "Book club", "Meeting 1"), events.subList(0, 3));
        assertEquals("Meeting 12", events.get(13));
        // The last events request started at offset 10, so the rows came in more than one request.
        assertEquals("10", portal.last("events").get("offset"));
        // Child 14, after the 14 events, is the end row, which carries the no-more-records text.
        TextView end = ((RecyclerView) view(R.id.recyclerView)).getChildAt(14).findViewById(R.id.result_end);
        assertEquals(activity.getString(R.string.notifications_no_more_records), end.getText().toString());

        select(menu().findItem(R.id.menu_add_event));
        Menu menu = openForm(EventFragment.class, R.id.form_layout);
        assertEquals("New event", activity.getTitle().toString());
        assertFalse(menu.findItem(R.id.menu_delete).isVisible());
        ((EditText) view(R.id.ev_name_field)).setText("Summer fair");
        Calendar start = inDays(5), finish = inDays(6);
        pickDate(R.id.ev_s_d_field, start);
        pickDate(R.id.ev_e_d_field, finish);
        pickTime(R.id.ev_s_t_field, 18, 0);
        pickTime(R.id.ev_e_t_field, 22, 30);
        select(menu.findItem(R.id.menu_save));

        waitForTop(EventsFragment.class);
        events = rows(R.id.recyclerView, R.id.ev_name, 15);
        // The new event is placed second, not appended after the other 14.
        assertEquals(List.of("Garden party", "Summer fair", "Book club"), events.subList(0, 3));
        JSONObject added = stored(portal.visitors.events, "ev_name", "Summer fair");
        // Dates are stored as objects with a "D" day field; times are stored as {"h","m"} in
        // 24-hour form.
        assertEquals(start.get(Calendar.DAY_OF_MONTH), added.getJSONObject("ev_s_d").getInt("D"));
        assertEquals(finish.get(Calendar.DAY_OF_MONTH), added.getJSONObject("ev_e_d").getInt("D"));
        assertEquals("{\"h\":18,\"m\":0}", added.getJSONObject("ev_s_t").toString());
        assertEquals("{\"h\":22,\"m\":30}", added.getJSONObject("ev_e_t").toString());
        // The request also carried "pm" for the 22:30 end time.
        assertEquals("pm", portal.last("add_event").get("vi_e_t_ampm"));
    }

    @Test
    public void anEventIsEditedAndAnotherDeleted() throws Exception {
        loggedIn();
        openDrawerItem(R.id.nav_events);
        waitForTop(EventsFragment.class);
        assertEquals(List.of("Garden party", "Book club"), rows(R.id.recyclerView, R.id.ev_name, 2));

        clickEditIcon("Book club");
        Menu menu = openForm(EventFragment.class, R.id.form_layout);
        assertEquals("Event", activity.getTitle().toString());
        EditText name = view(R.id.ev_name_field);
        assertEquals("Book club", name.getText().toString());
        name.setText("Poetry club");
        select(menu.findItem(R.id.menu_save));
        waitForTop(EventsFragment.class);
        assertEquals(List.of("Garden party", "Poetry club"), rows(R.id.recyclerView, R.id.ev_name, 2));
        waitFor(() -> stored(portal.visitors.events, "ev_name", "Poetry club") != null);
        JSONObject edited = stored(portal.visitors.events, "ev_name", "Poetry club");
        // The times were not touched, so the stored 19:00 and 21:00 survive the edit unchanged.
        assertEquals("{\"h\":19,\"m\":0}", edited.getJSONObject("ev_s_t").toString());
        assertEquals("{\"h\":21,\"m\":0}", edited.getJSONObject("ev_e_t").toString());

        clickEditIcon("Garden party");
        menu = openForm(EventFragment.class, R.id.form_layout);
        select(menu.findItem(R.id.menu_delete));
        confirmDelete();
        waitForTop(EventsFragment.class);
        JSONObject deleted = stored(portal.visitors.events, "ev_name", "Garden party");
        // Deleting marks the record with ev_deleted 1 rather than removing it, and the list then
        // omits it; deleted is the same object the portal holds.
        waitFor(() -> deleted.optInt("ev_deleted") == 1);
        assertEquals(List.of("Poetry club"), rows(R.id.recyclerView, R.id.ev_name, 1));
    }

    @Test
    public void anEventsVisitorsAreListedAndOneIsAdded() throws Exception {
        loggedIn();
        openDrawerItem(R.id.nav_events);
        waitForTop(EventsFragment.class);
        rows(R.id.recyclerView, R.id.ev_name, 2);
        clickRow(R.id.recyclerView, R.id.ev_name, "Garden party");
        // Tapping the row opens the event's visitors, titled with the event name.
        waitForTop(VisitorsFragment.class);
        assertEquals("Garden party", activity.getTitle().toString());
        assertEquals(List.of("Augusta Byron", "William King"), rows(R.id.recycler_view, R.id.vi_name, 2));

        select(menu().findItem(R.id.menu_add_visitor));
        Menu menu = openForm(VisitorFragment.class, R.id.form_layout);
        assertEquals("New event visitor", activity.getTitle().toString());
        assertEquals("Garden party", ((EditText) view(R.id.vi_ev_name_input)).getText().toString());
        // The event name is prefilled, and the vi_pt layout is hidden for event visitors.
        assertEquals(View.GONE, view(R.id.vi_pt_layout).getVisibility());
        ((EditText) view(R.id.vi_name_field)).setText("Ada King");
        ((EditText) view(R.id.vi_email_input)).setText("ada.king@example.com");
        select(menu.findItem(R.id.menu_save));

        waitForTop(VisitorsFragment.class);
        // The new visitor appears first, not appended after the other two.
        assertEquals(List.of("Ada King", "Augusta Byron", "William King"), rows(R.id.recycler_view, R.id.vi_name, 3));
        JSONObject added = stored(portal.visitors.visitors, "vi_name", "Ada King");
        JSONObject party = stored(portal.visitors.events, "ev_name", "Garden party");
        assertEquals(3, added.getInt("vi_type"));
        // vi_type 3 and the event's ev_id tie the visitor to this event.
        assertEquals(party.getInt("ev_id"), added.getInt("ev_id"));
        assertEquals("ada.king@example.com", added.getString("vi_email"));
    }

    @Test
    public void anEventWithoutANameIsRefused() {
        loggedIn();
        openDrawerItem(R.id.nav_events);
        waitForTop(EventsFragment.class);
        int before = portal.visitors.events.size();
        select(menu().findItem(R.id.menu_add_event));
        Menu menu = openForm(EventFragment.class, R.id.form_layout);
        pickTime(R.id.ev_s_t_field, 20, 0);
        // An end at 9:00 before a start at 20:00 gives an end-time error alongside the missing
        // name.
        pickTime(R.id.ev_e_t_field, 9, 0);
        select(menu.findItem(R.id.menu_save));
        EditText name = view(R.id.ev_name_field);
        waitFor(() -> name.getError() != null);
        assertEquals("Enter the event's name", name.getError().toString());
        assertEquals("The end time must be after the start time", ((EditText) view(R.id.ev_e_t_field)).getError().toString());
        // The refused save added no event.
        assertEquals(before, portal.visitors.events.size());
    }

    @Test
    public void withoutPermission900EventsAreReadOnly() {
        portal.granted_perms.remove(Integer.valueOf(900));
        loggedIn();
        openDrawerItem(R.id.nav_events);
        waitForTop(EventsFragment.class);
        // This screen's note uses the id permNote, not perm_note.
        TextView note = view(R.id.permNote);
        assertEquals(activity.getString(R.string.visitor_no_permission_3), note.getText().toString());
        assertFalse(menu().findItem(R.id.menu_add_event).isVisible());

        rows(R.id.recyclerView, R.id.ev_name, 2);
        clickEditIcon("Book club");
        Menu menu = openForm(EventFragment.class, R.id.form_layout);
        assertEquals(View.VISIBLE, view(R.id.permNote).getVisibility());
        assertFalse(view(R.id.ev_s_d_field).isEnabled());
        // The read-only event form disables the date field, makes the name unfocusable, and hides
        // save and delete.
        assertFalse(view(R.id.ev_name_field).isFocusable());
        assertFalse(menu.findItem(R.id.menu_save).isVisible());
        assertFalse(menu.findItem(R.id.menu_delete).isVisible());
    }

    // Previous visitors ---------------------------------------------------------------------------

    @Test
    public void previousVisitorsOpenThePastListsReadOnly() {
        loggedIn();
        openDrawerItem(R.id.nav_previous_visitors);
        waitForTop(PreviousVisitorsFragment.class);
        assertEquals("Previous visitors", activity.getTitle().toString());

        click(R.id.previous_visitors_1);
        waitForTop(VisitorsFragment.class);
        assertEquals("Past temporary visitors", activity.getTitle().toString());
        assertEquals(List.of("Charles Babbage"), rows(R.id.recycler_view, R.id.vi_name, 1));
        assertFalse(menu().findItem(R.id.menu_add_visitor).isVisible());
        clickRow(R.id.recycler_view, R.id.vi_name, "Charles Babbage");
        Menu menu = openForm(VisitorFragment.class, R.id.form_layout);
        assertEquals("Past temporary visitor", activity.getTitle().toString());
        assertFalse(menu.findItem(R.id.menu_save).isVisible());
        assertFalse(menu.findItem(R.id.menu_delete).isVisible());
        assertFalse(view(R.id.vi_plate_input).isFocusable());
        // Two pops: the form first, then the past list.
        activity.popBackStackImmediate();
        activity.popBackStackImmediate();

        waitForTop(PreviousVisitorsFragment.class);
        click(R.id.previous_visitors_2);
        waitForTop(VisitorsFragment.class);
        assertEquals(List.of("Michael Faraday"), rows(R.id.recycler_view, R.id.vi_name, 1));
        activity.popBackStackImmediate();

        waitForTop(PreviousVisitorsFragment.class);
        click(R.id.previous_visitors_3);
        waitForTop(EventsFragment.class);
        assertEquals("Past events", activity.getTitle().toString());
        assertEquals(List.of("Cancelled picnic", "Winter dinner"), rows(R.id.recyclerView, R.id.ev_name, 2));
        RecyclerView list = view(R.id.recyclerView);
        // The first past event shows its deleted marker; the second does not.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.ev_deleted).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.ev_deleted).getVisibility());
        assertFalse(menu().findItem(R.id.menu_add_event).isVisible());
        clickRow(R.id.recyclerView, R.id.ev_name, "Winter dinner");
        waitForTop(VisitorsFragment.class);
        assertEquals(List.of("Lord Byron"), rows(R.id.recycler_view, R.id.vi_name, 1));
        // Past event visitors are asked for with vi_type "3".
        assertEquals("3", portal.last("previous_visitors").get("vi_type"));
        activity.popBackStackImmediate();
        // Pops the visitor list and then the past events list, returning to the screen of four
        // choices.
        activity.popBackStackImmediate();

        waitForTop(PreviousVisitorsFragment.class);
        click(R.id.previous_visitors_4);
        waitForTop(VisitorsFragment.class);
        assertEquals("Denied visitors", activity.getTitle().toString());
        // The fourth choice lists the denied visitors.
        assertEquals(List.of("Eve Dropper", "Mallory Mallet"), rows(R.id.recycler_view, R.id.vi_name, 2));
    }
}

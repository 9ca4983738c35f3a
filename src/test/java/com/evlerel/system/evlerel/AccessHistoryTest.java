/*
 * Drives the access history screen through the app and checks each list against the records the
 * portal server holds. expected builds every list the tests compare against, so the checks follow
 * whatever records a test removes beforehand. Rows are matched on the vi_name view, which also
 * holds the list's closing text. The tests cover paging in both modes, a stale reply after a mode
 * switch, the primary-resident rule, records with and without a snapshot, one system user's
 * history, an empty history and refused requests.
 */
package com.evlerel.system.evlerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;

import portal.PortalServer;

/** Access history: own and whole-address history, paged; a row opens its access record. */
public class AccessHistoryTest extends ListScreenTest {

    private RecyclerView list() {
        return top().getView().findViewById(R.id.recyclerView);
    }

    private String text(int id) {
        // Reads from the topmost fragment's view, so it is only called once waitForTop has the
        // wanted screen up.
        return ((TextView) top().getView().findViewById(id)).getText().toString();
    }

    /** The visitor names of the stand-in's records for one resident (0 = the whole address), and the end text. */
    private List<String> expected(int r_id) throws Exception {
        List<String> names = new ArrayList<>();
        for (JSONObject record : portal.notifications.access_records) {
            // Records keep the portal's order, so the expected rows follow it. For id 1, the
            // matches are the four names asserted below.
            if (r_id == 0 || record.getInt("va_r_id") == r_id) names.add(record.getString("vi_name"));
        }
        // The list ends with one extra row whose text sits in the same vi_name view. It is the
        // no-records message when nothing matched, else the no-more-records one, so resident 1's
        // four records give five rows.
        names.add(activity.getString(names.isEmpty() ? R.string.access_history_no_records : R.string.access_history_no_more_records));
        return names;
    }

    @Test
    public void ownHistoryAndTheWholeAddressArePaged() throws Exception {
        loggedIn();
        openDrawerItem(R.id.nav_access_history);
        waitForTop(AccessHistoryFragment.class);
        // Waits for the rows to match the expected list, end row included, so every page must have
        // arrived.
        waitForRows(list(), R.id.vi_name, expected(1));
        assertEquals(List.of("Party guest", "Emmy Noether", "Unknown caller", "Grace Hopper", "No more access records"), expected(1));
        assertEquals("Access history of Ada Lovelace", text(R.id.access_history_user_name));
        // portal.last gives the parameters of the most recent call of that name, here the paging
        // value sent with the final own-history request.
        assertEquals("13", portal.last("access_history").get("last_id"));

        // The same button toggles between own and whole-address history. Its label names the mode
        // the next tap leads to.
        click(R.id.access_history_switch_mode);
        waitForRows(list(), R.id.vi_name, expected(0));
        // Seven rows: six address records plus the end row.
        assertEquals(7, expected(0).size());
        assertEquals("Access history of 12 Cedar Lane", text(R.id.access_history_user_name));
        assertEquals(activity.getString(R.string.access_history_show_resident_btn), text(R.id.access_history_switch_mode));
        assertEquals("14", portal.last("access_history_for_address").get("last_id"));

        click(R.id.access_history_switch_mode);
        waitForRows(list(), R.id.vi_name, expected(1));
        assertEquals("Access history of Ada Lovelace", text(R.id.access_history_user_name));
    }

    @Test
    public void aModeSwitchDropsTheReplyOfTheRequestItOutdated() throws Exception {
        CountDownLatch slow = new CountDownLatch(1);
        // Holding this latch keeps the portal from answering access_history until countDown,
        // leaving the first own-history request open.
        portal.held.put("access_history", slow);
        loggedIn();
        openDrawerItem(R.id.nav_access_history);
        waitForTop(AccessHistoryFragment.class);
        // Waits until the held request has reached the portal, so the switch below really
        // overtakes it.
        waitFor(() -> portal.last("access_history") != null);
        // The resident's first page is slow to come; the user switches to the address meanwhile.
        click(R.id.access_history_switch_mode);
        waitForRows(list(), R.id.vi_name, expected(0));

        slow.countDown();
        // After the late own-history reply is handled, the address list must still be shown, so a
        // reply for a mode already left is ignored.
        waitForReplies();
        waitForRows(list(), R.id.vi_name, expected(0));
    }

    @Test
    public void onlyAPrimaryResidentMaySeeTheAddress() {
        // With r_primary 0 the resident is not primary, so the whole-address switch is hidden.
        portal.record.put("r_primary", "0");
        loggedIn();
        openDrawerItem(R.id.nav_access_history);
        waitForTop(AccessHistoryFragment.class);
        assertEquals(View.GONE, top().getView().findViewById(R.id.access_history_switch_mode).getVisibility());
    }

    @Test
    public void aRowOpensItsRecordWithTheSnapshot() throws Exception {
        loggedIn();
        openDrawerItem(R.id.nav_access_history);
        waitForTop(AccessHistoryFragment.class);
        waitForRows(list(), R.id.vi_name, expected(1));

        // Row 1 is Emmy Noether's visit, record 15, with a snapshot.
        clickRow(list(), 1);
        AccessRecordFragment record = waitForTop(AccessRecordFragment.class);
        // The record screen fills in after its own request, so fields are read only once the name
        // is set.
        waitFor(() -> text(R.id.vi_name).length() > 0);
        assertEquals("15", portal.last("access_record").get("va_id"));
        assertEquals("Emmy Noether", text(R.id.vi_name));
        assertEquals("Ada Lovelace", text(R.id.r_name));
        assertEquals("Admitted", text(R.id.va_type));
        assertEquals("Permanent visitor", text(R.id.vi_type));
        assertEquals("EMN 100", text(R.id.va_plate));
        assertEquals("North gate", text(R.id.gate_name));
        assertEquals("Tom Guard", text(R.id.gu_name));
        ImageView snapshot = record.getView().findViewById(R.id.va_snapshot);
        assertEquals(View.VISIBLE, snapshot.getVisibility());
        assertEquals(View.VISIBLE, record.getView().findViewById(R.id.va_snapshot_time).getVisibility());
        assertTrue(text(R.id.va_snapshot_time).length() > 0);
        // The snapshot is fetched as a separate image request under the portal's snapshot path.
        assertEquals("/images/snapshot/7/gate-15.png", imageRequested());

        // Record 13 has none: the image stays hidden.
        activity.popBackStackImmediate();
        waitForTop(AccessHistoryFragment.class);
        // Row 2 is record 13.
        clickRow(list(), 2);
        AccessRecordFragment denied = waitForTop(AccessRecordFragment.class);
        waitFor(() -> text(R.id.vi_name).length() > 0);
        assertEquals("Denied", text(R.id.va_type));
        assertEquals("Resident denied entry", text(R.id.va_reason_msg));
        assertEquals(View.GONE, denied.getView().findViewById(R.id.va_snapshot).getVisibility());
    }

    /** The path of the first snapshot the app asked the stand-in for. */
    private String imageRequested() throws InterruptedException {
        // Polls for at most ten seconds, waiting up to 50 ms per request. takeRequest removes what
        // it returns, so non-snapshot requests met here are discarded.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            waitFor(() -> true);
            RecordedRequest request = portal.server.takeRequest(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (request != null && request.getPath().startsWith(PortalServer.IMAGES + "snapshot/")) return request.getPath();
        }
        return null;
    }

    @Test
    public void aSystemUsersHistoryShowsTheirNameAndRecords() throws Exception {
        loggedIn();
        // As SystemUserOptionsFragment opens it for a user of the address.
        activity.getSupportFragmentManager().beginTransaction()
            .add(R.id.content_frame, AccessHistoryFragment.newInstance(2), "access_history").addToBackStack("access_history").commit();
        waitForTop(AccessHistoryFragment.class);
        waitForRows(list(), R.id.vi_name, expected(2));
        assertEquals("2", portal.last("access_history_for_user").get("user_id"));
        assertEquals("Access history of Charles Babbage", text(R.id.access_history_user_name));
        assertEquals(View.GONE, top().getView().findViewById(R.id.access_history_switch_mode).getVisibility());

        clickRow(list(), 0);
        waitForTop(AccessRecordFragment.class);
        waitFor(() -> text(R.id.vi_name).length() > 0);
        assertEquals("Alan Turing", text(R.id.vi_name));
        // The record is fetched through the user-scoped call, carrying both the user and the
        // record id.
        assertEquals("2", portal.last("access_record_for_user").get("user_id"));
        assertEquals("12", portal.last("access_record_for_user").get("va_id"));
    }

    @Test
    public void anEmptyHistorySaysSo() throws Exception {
        // Removes every record of resident 1, so only the no-records row should remain.
        portal.notifications.access_records.removeIf(record -> record.optInt("va_r_id") == 1);
        loggedIn();
        openDrawerItem(R.id.nav_access_history);
        waitForTop(AccessHistoryFragment.class);
        // Waiting for the request first keeps the check from passing on a list drawn before the
        // reply.
        waitFor(() -> portal.last("access_history") != null);
        waitForRows(list(), R.id.vi_name, List.of(activity.getString(R.string.access_history_no_records)));
    }

    @Test
    public void refusalsShowTheMessageAndLeaveTheScreen() throws Exception {
        loggedIn();
        openDrawerItem(R.id.nav_access_history);
        waitForTop(AccessHistoryFragment.class);
        waitForRows(list(), R.id.vi_name, expected(1));
        // The list was drawn before this removal, so row 0 still shows a record the portal no
        // longer has.
        portal.notifications.access_records.remove(0);
        clickRow(list(), 0);
        waitForTop(AccessRecordFragment.class);
        // The refusal comes back in an alert; answering it returns to the history.
        answerAlert("Access record not found");
        waitForTop(AccessHistoryFragment.class);

        // From here every access_history call fails, while address mode uses
        // access_history_for_address and still loads.
        portal.on("access_history", call -> PortalServer.fail("History is not available"));
        click(R.id.access_history_switch_mode);
        waitForRows(list(), R.id.vi_name, expected(0));
        click(R.id.access_history_switch_mode);
        // A refused history load shows its message and then leaves for the home screen.
        answerAlert("History is not available");
        waitForTop(HomeFragment.class);
    }
}

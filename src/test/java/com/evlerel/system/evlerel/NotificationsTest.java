/*
 * Robolectric tests open the notifications screen from the drawer and check its rows, requests and
 * navigation against a PortalServer whose notification rows, blasts, handlers and reply latches a
 * test may change before logging in. Every request the app makes is logged in portal.received, and
 * portal.last(endpoint) gives the parameters of the latest one, which the tests compare with the
 * tapped row. A latch placed in portal.held delays an endpoint's reply until it is counted down,
 * so a test can refresh or go back while a request is pending.
 */
package com.evlerel.system.evlerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

import portal.Notifications;
import portal.PortalServer;

/** Notifications: the paged list, refresh, and opening a blast or an access record from a row. */
public class NotificationsTest extends ListScreenTest {

    /**
     * Looked up from top() on every call, so after a back navigation it returns the view of
     * whichever fragment is on top at that moment.
     */
    private RecyclerView list() {
        return top().getView().findViewById(R.id.notifications_recycler_view);
    }

    /**
     * The portal's rows in their stored order, then the end-of-list row; it reads the live list,
     * so a notification added later is included when this is called again.
     */
    private List<String> expected() throws Exception {
        List<String> texts = new ArrayList<>();
        for (org.json.JSONObject row : portal.notifications.notifications) texts.add(row.getString("nl_text"));
        texts.add(activity.getString(R.string.notifications_no_more_records));
        return texts;
    }

    @Test
    public void theListLoadsPageByPageAndRefreshShowsNewOnes() throws Exception {
        loggedIn();
        openDrawerItem(R.id.nav_notifications);
        waitForTop(NotificationsFragment.class);
        waitForRows(list(), R.id.nl_text, expected());
        assertEquals(activity.getString(R.string.title_notifications), activity.getTitle().toString());

        // Three pages of at most three: from the top, then after the last row of each page.
        List<String> cursors = new ArrayList<>();
        // portal.received also logs calls to other endpoints, so only the notifications calls give
        // cursors.
        for (Map<String, String> call : portal.received) {
            if ("notifications".equals(call.get("endpoint"))) cursors.add(call.get("last_id"));
        }
        // Row 2 has nl_id 5, so the page of rows 0 to 2 is followed by last_id 5, and the page of
        // rows 3 to 5 ends on the row whose nl_id gives the third cursor, "2".
        assertEquals(List.of("0", "5", "2"), cursors);

        portal.notifications.addNotification(3, 2, "Gate maintenance is over", Notifications.minutesAgo(1));
        // A refresh loads from the top again: the added notification must become row 0, and
        // expected() must still match the whole list.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitForRows(list(), R.id.nl_text, expected());
        assertEquals("Gate maintenance is over", rows(list(), R.id.nl_text).get(0));
    }

    @Test
    public void aRefreshDropsTheReplyOfTheRequestItOutdated() throws Exception {
        // Put in portal.held before login, the latch keeps the first notifications reply back
        // until slow is counted down.
        CountDownLatch slow = new CountDownLatch(1);
        portal.held.put("notifications", slow);
        loggedIn();
        openDrawerItem(R.id.nav_notifications);
        waitForTop(NotificationsFragment.class);
        // Waiting until the request is logged makes the refresh start while that reply is still
        // held.
        waitFor(() -> portal.last("notifications") != null);
        // The first page is slow to come; the user refreshes meanwhile and the list loads anew.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // The list is complete before the held reply is released.
        waitForRows(list(), R.id.nl_text, expected());

        // Once the app has handled the held reply, the list must still equal expected(), so the
        // outdated page did not change it.
        slow.countDown();
        waitForReplies();
        waitForRows(list(), R.id.nl_text, expected());
    }

    @Test
    public void aBlastRowOpensTheMessageAndAnAccessRowItsRecord() {
        loggedIn();
        openDrawerItem(R.id.nav_notifications);
        waitForTop(NotificationsFragment.class);
        // Waits for more than three adapter items before tapping, so rows 0 and 2 are present.
        waitFor(() -> list().getAdapter().getItemCount() > 3);

        // Row 2 is the blast "Gate maintenance" (nl_id 5, b_id 2).
        clickRow(list(), 2);
        BlastRecordFragment blast = waitForTop(BlastRecordFragment.class);
        TextView subject = blast.getView().findViewById(R.id.b_subject);
        waitFor(() -> subject.getText().length() > 0);
        assertEquals("Gate maintenance", subject.getText().toString());
        assertEquals("Office Manager", ((TextView) blast.getView().findViewById(R.id.m_name)).getText().toString());
        // The blast request sends the row's nl_id, and its b_id as item_id.
        assertEquals("5", portal.last("blast_record").get("nl_id"));
        assertEquals("2", portal.last("blast_record").get("item_id"));
        assertEquals(activity.getString(R.string.blast_record_title), activity.getTitle().toString());

        activity.popBackStackImmediate();
        waitForTop(NotificationsFragment.class);
        // Row 0 is "Party guest was admitted" (access record 16).
        clickRow(list(), 0);
        AccessRecordFragment record = waitForTop(AccessRecordFragment.class);
        TextView visitor = record.getView().findViewById(R.id.vi_name);
        waitFor(() -> visitor.getText().length() > 0);
        assertEquals("Party guest", visitor.getText().toString());
        // The newest logged call is access_record, so tapping the row made no other request after
        // it.
        assertEquals("access_record", portal.received.get(portal.received.size() - 1).get("endpoint"));
        assertEquals("16", portal.last("access_record").get("va_id"));
    }

    @Test
    public void aMessageThatFailsAfterTheUserWentBackIsDropped() throws Exception {
        loggedIn();
        openDrawerItem(R.id.nav_notifications);
        waitForTop(NotificationsFragment.class);
        waitFor(() -> list().getAdapter().getItemCount() > 3);
        // The blast is slow to come and then fails with a server error; the user goes back first.
        CountDownLatch slow = SessionTest.held(portal, "blast_record");
        clickRow(list(), 2);
        waitForTop(BlastRecordFragment.class);
        // Going back only after the request is logged makes the reply still pending when the user
        // leaves.
        waitFor(() -> portal.last("blast_record") != null);
        activity.popBackStackImmediate();
        waitForTop(NotificationsFragment.class);

        // The error reply arrives with the list on top, and the list must stay on top.
        SessionTest.release(this, slow);
        assertTrue(top() instanceof NotificationsFragment);
    }

    @Test
    public void aRowWithNothingToOpenStaysPut() throws Exception {
        loggedIn();
        openDrawerItem(R.id.nav_notifications);
        waitForTop(NotificationsFragment.class);
        waitForRows(list(), R.id.nl_text, expected());
        // The oldest row, the welcome notice, has no item.
        clickRow(list(), 6);
        assertTrue(top() instanceof NotificationsFragment);
    }

    @Test
    public void anEmptyListSaysSo() {
        // Emptying the portal's rows before login makes the first page empty.
        portal.notifications.notifications.clear();
        loggedIn();
        openDrawerItem(R.id.nav_notifications);
        waitForTop(NotificationsFragment.class);
        waitFor(() -> portal.last("notifications") != null);
        // An empty list shows only the no-records row, not the end-of-list row that expected()
        // adds.
        waitForRows(list(), R.id.nl_text, List.of(activity.getString(R.string.notifications_no_records)));
    }

    @Test
    public void aRefusalShowsTheMessageAndOkLeavesTheScreen() {
        // PortalServer.fail builds a refusal carrying the message; the alert shows it, and
        // answering it returns to home.
        portal.on("notifications", call -> PortalServer.fail("Notifications are not available"));
        loggedIn();
        openDrawerItem(R.id.nav_notifications);
        waitForTop(NotificationsFragment.class);
        answerAlert("Notifications are not available");
        waitForTop(HomeFragment.class);
    }

    @Test
    public void aMissingMessageIsRefused() {
        // Without blast 2, opening row 2 gets the "Message not found" refusal, and answering it
        // returns to the list.
        portal.notifications.blasts.remove(2);
        loggedIn();
        openDrawerItem(R.id.nav_notifications);
        waitForTop(NotificationsFragment.class);
        waitFor(() -> list().getAdapter().getItemCount() > 3);
        clickRow(list(), 2);
        waitForTop(BlastRecordFragment.class);
        answerAlert("Message not found");
        waitForTop(NotificationsFragment.class);
    }
}

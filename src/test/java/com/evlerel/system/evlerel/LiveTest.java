/*
 * Tests the live requests screen: LiveFragment's list, fed from portal.notifications; the accept
 * and deny buttons, shown only while a request can still be answered; and the refusal, empty and
 * failing replies. The helpers address rows by adapter position and scroll each into view before
 * reading it, so they also reach positions the layout has not bound yet. openLive waits for the
 * four expected rows plus the end row before any test acts on them.
 */
package com.evlerel.system.evlerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import portal.Notifications;
import portal.PortalServer;

/** Live requests: the list, and accepting or denying a request inside the response window. */
public class LiveTest extends ListScreenTest {

    private RecyclerView list() {
        return top().getView().findViewById(R.id.live_recycler_view);
    }

    /**
     * Scrolling and then idling the main looper creates the holder for the position. Without that,
     * findViewHolderForAdapterPosition returns null and the chained call throws.
     */
    private View row(int position) {
        list().scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The response text counts only while its actions layout is visible. Otherwise the result is
     * empty, so a hidden stale text never matches.
     */
    private String response(int position) {
        TextView response = row(position).findViewById(R.id.aa_response);
        return row(position).findViewById(R.id.aa_actions_layout).getVisibility() == View.VISIBLE ? response.getText().toString() : "";
    }

    private boolean answerable(int position) {
        return row(position).findViewById(R.id.aa_buttons_layout).getVisibility() == View.VISIBLE;
    }

    private void openLive() {
        loggedIn();
        openDrawerItem(R.id.nav_live);
        waitForTop(LiveFragment.class);
        waitForAllRows();
    }

    /**
     * There are five rows: four requests, then the end row. rows reads the end row's text through
     * result_end, because that row has no aa_vi_name.
     */
    private void waitForAllRows() {
        waitForRows(list(), R.id.aa_vi_name, List.of("Grace Hopper", "Florist", "Alan Turing", "Courier at the north gate",
            activity.getString(R.string.live_no_more_records)));
    }

    @Test
    public void requestsInsideTheWindowAreAcceptedOrDenied() throws Exception {
        openLive();
        assertEquals(activity.getString(R.string.title_live), activity.getTitle().toString());
        assertTrue(answerable(0));
        assertTrue(answerable(1));

        // Accepting the first row sends aa_id "4" with response "1", and the portal stores 1 in
        // that request's aa_response. The processing dialog is closed after success, and the
        // buttons give way to the response text.
        row(0).findViewById(R.id.aa_accept_button).performClick();
        waitFor(() -> "You accepted".equals(response(0)));
        assertFalse(answerable(0));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("4", portal.last("live_request_response").get("aa_id"));
        assertEquals("1", portal.last("live_request_response").get("response"));
        assertEquals(1, portal.notifications.liveRequest(4).getInt("aa_response"));

        row(1).findViewById(R.id.aa_deny_button).performClick();
        waitFor(() -> "You denied".equals(response(1)));
        assertFalse(answerable(1));
        // Denying stores 2 for request 3.
        assertEquals(2, portal.notifications.liveRequest(3).getInt("aa_response"));
    }

    @Test
    public void requestsOutsideTheWindowShowOnlyTheirOutcome() {
        openLive();
        // Rows 2 and 3 are outside the response window, so they show no buttons, only the outcome.
        // The unanswered one reads "No response".
        assertFalse(answerable(2));
        assertEquals("You accepted", response(2));
        assertEquals("Guard admitted", ((TextView) row(2).findViewById(R.id.aa_action)).getText().toString());
        assertFalse(answerable(3));
        assertEquals("No response", response(3));
    }

    /** Presses a button of a row and checks the refusal the processing dialog shows; OK closes it and the buttons stay. */
    private void refused(int position, int button_id, String message) {
        // Right after the click, the processing dialog is the latest dialog. Its message turns
        // into the refusal once the portal replies, so the wait is on the text. After OK, the
        // buttons stay because the request is unchanged.
        row(position).findViewById(button_id).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView text = dialog.findViewById(android.R.id.message);
        waitFor(() -> text.getText().toString().equals(message));
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(answerable(position));
    }

    @Test
    public void theStandInRefusesLateOrRepeatedAnswers() throws Exception {
        openLive();
        // The window closed for Grace Hopper's request while the list was shown.
        portal.notifications.liveRequest(4).put("aa_request_time", PortalServer.time(Notifications.minutesAgo(11)));
        refused(0, R.id.aa_accept_button, "The time to answer this request has passed");
        // The Florist's request was answered elsewhere meanwhile.
        portal.notifications.liveRequest(3).put("aa_response", 1);
        refused(1, R.id.aa_deny_button, "This request has already been answered");
        // The refused accept left request 4's stored response at 0.
        assertEquals(0, portal.notifications.liveRequest(4).getInt("aa_response"));
    }

    @Test
    public void theListComesBackFromTheTopWhenItsViewIsMadeAgain() {
        openLive();
        // A screen shown over the list and left again, by the back stack.
        activity.getSupportFragmentManager().beginTransaction()
            .replace(R.id.content_frame, NotificationsFragment.newInstance()).addToBackStack(null).commit();
        waitForTop(NotificationsFragment.class);
        activity.popBackStackImmediate();
        waitForTop(LiveFragment.class);
        waitForAllRows();
    }

    @Test
    public void anEmptyListSaysSo() {
        // With no live requests, the list shows a single live_no_records row. Waiting for the
        // logged call first makes the rows be read after the request was made.
        portal.notifications.live_requests.clear();
        loggedIn();
        openDrawerItem(R.id.nav_live);
        waitForTop(LiveFragment.class);
        waitFor(() -> portal.last("live_requests") != null);
        waitForRows(list(), R.id.aa_vi_name, List.of(activity.getString(R.string.live_no_records)));
    }

    @Test
    public void aRefusedListShowsTheMessageAndLeavesTheScreen() {
        // portal.on replaces the reply to live_requests with a failure that carries this message.
        // The screen shows it in an alert and, after OK, returns to Home.
        portal.on("live_requests", call -> PortalServer.fail("Live requests are not available"));
        loggedIn();
        openDrawerItem(R.id.nav_live);
        waitForTop(LiveFragment.class);
        answerAlert("Live requests are not available");
        waitForTop(HomeFragment.class);
    }
}

/*
 * Drives the Help screen through the app's own views under Robolectric and checks the effects on
 * the portal object that the base class provides. Each test logs in and opens Help with openHelp,
 * taps a row, and waits for the next fragment to reach the top. Assertions read the views, the
 * intents recorded on the activity's shadow, the latest dialog, and the support requests the
 * portal stored in portal.account. The delay test uses held and release from SessionTest to keep
 * portal replies pending while the user leaves the screen.
 */
package com.evlerel.system.evlerel;

import static com.evlerel.system.evlerel.SessionTest.held;
import static com.evlerel.system.evlerel.SessionTest.release;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Help and its contact support screens, against the portal stand-in. */
public class HelpTest extends AppTestBase {

    /**
     * Every test starts here, and it returns only once HelpFragment is on top, so later clicks by
     * id land on Help's rows. The title check fails early if the drawer opened some other screen.
     */
    private void openHelp() {
        loggedIn();
        openDrawerItem(R.id.nav_help);
        waitForTop(HelpFragment.class);
        assertEquals("Help", activity.getTitle().toString());
    }

    /**
     * The cast throws if the id names a view that is not a TextView.
     */
    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void communitySupportShowsTheManagersAndSendsARequest() {
        openHelp();
        click(R.id.section_layout_comm_support);
        waitForTop(ContactSupportFragment.class);
        assertEquals("Community support", activity.getTitle().toString());
        LinearLayout managers = top().getView().findViewById(R.id.managers_contacts_layout);
        // The contact rows are added only after the portal replies, so the count is awaited rather
        // than read at once. Two is the number of managers the portal holds by default.
        waitFor(() -> managers.getChildCount() == 2);
        assertEquals(View.VISIBLE, managers.getVisibility());
        View first = managers.getChildAt(0);
        assertEquals("Grace Hopper", text(first, R.id.name));
        assertEquals("Mon-Fri 9:00-17:00", text(first, R.id.working_hours));
        assertEquals("Alan Turing", text(managers.getChildAt(1), R.id.name));
        // A manager without an email still gets a row, and its email text is empty.
        assertEquals("", text(managers.getChildAt(1), R.id.email));

        // performClick returns true only when a click listener ran, so the assert also proves the
        // row is wired. Robolectric records started activities instead of launching them, and
        // getNextStartedActivity takes them from that queue in order.
        assertTrue(first.findViewById(R.id.phone).performClick());
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234567", dial.getDataString());
        assertTrue(first.findViewById(R.id.email).performClick());
        assertEquals("mailto:office@cedar-lane.example", shadowOf(activity).getNextStartedActivity().getDataString());
        // On a device without a mail app the tap opens nothing and the screen stays.
        shadowOf(app).checkActivities(true);
        assertTrue(first.findViewById(R.id.email).performClick());
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(app).checkActivities(false);

        type(R.id.support_msg_desc_input, "The gate light is out.");
        click(R.id.send_button);
        // The confirmation dialog appears only after the portal answers, so the stored request is
        // checked only after this wait.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(1, portal.account.support_requests.size());
        // The community screen sends type "1", and the technical test below expects "2" for the
        // same call.
        assertEquals("1", portal.account.support_requests.get(0).get("type"));
        assertEquals("The gate light is out.", portal.account.support_requests.get(0).get("msg"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Your request was sent. You will get an answer soon.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Pressing OK on the confirmation closes the form and returns to Help.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForTop(HelpFragment.class);
    }

    @Test
    public void technicalSupportRefusesAnEmptyMessageAndSendsATypedOne() {
        openHelp();
        click(R.id.section_layout_tech_support);
        waitForTop(ContactSupportFragment.class);
        assertEquals("Technical support", activity.getTitle().toString());
        // Technical support hides the managers layout entirely instead of showing it empty.
        assertEquals(View.GONE, top().getView().findViewById(R.id.managers_contacts_layout).getVisibility());

        // A send with an empty description shows an error and must not reach the portal, which the
        // empty request list proves.
        click(R.id.send_button);
        TextView main_error = top().getView().findViewById(R.id.main_error);
        waitFor(() -> main_error.getText().length() > 0);
        assertEquals("Describe what you need before sending", main_error.getText().toString());
        assertTrue(portal.account.support_requests.isEmpty());

        type(R.id.support_msg_desc_input, "The app closes when I open events.");
        click(R.id.send_button);
        // The wait is on the portal's record because this path shows no dialog that the test
        // reads.
        waitFor(() -> portal.account.support_requests.size() == 1);
        assertEquals("2", portal.account.support_requests.get(0).get("type"));
    }

    @Test
    public void leavingBeforeTheRepliesArriveKeepsTheAppRunning() throws Exception {
        // held blocks the portal's reply to each named call until release, so both screens are
        // left while a reply is pending. The test passes if the late replies neither crash the app
        // nor move it away from Help.
        CountDownLatch contacts = held(portal, "support_contacts");
        CountDownLatch request = held(portal, "save_support_request");
        openHelp();
        click(R.id.section_layout_comm_support);
        waitForTop(ContactSupportFragment.class);
        // Back is pressed while the contacts reply is still held.
        activity.onBackPressed();
        waitForTop(HelpFragment.class);
        // The contacts reply now arrives for a fragment that is no longer shown.
        release(this, contacts);

        click(R.id.section_layout_tech_support);
        waitForTop(ContactSupportFragment.class);
        type(R.id.support_msg_desc_input, "The gate light is out.");
        click(R.id.send_button);
        // Back is pressed right after Send, while the save reply is held.
        activity.onBackPressed();
        waitForTop(HelpFragment.class);
        release(this, request);
        // After the late reply, Help is still on top, so no dialog or navigation followed it.
        assertTrue(top() instanceof HelpFragment);
    }

    @Test
    public void withoutManagersCommunitySupportSaysSo() {
        // Emptying the managers before login makes the contacts reply empty. The layout then holds
        // one TextView with a notice instead of contact rows.
        portal.account.managers.clear();
        openHelp();
        click(R.id.section_layout_comm_support);
        waitForTop(ContactSupportFragment.class);
        LinearLayout managers = top().getView().findViewById(R.id.managers_contacts_layout);
        waitFor(() -> managers.getChildCount() == 1);
        assertEquals("No management contacts yet", ((TextView) managers.getChildAt(0)).getText().toString());
    }

    @Test
    public void theOtherRowsOpenTheirPages() {
        openHelp();
        // rows and pages are parallel arrays: the row at index i must start an ACTION_VIEW intent
        // whose URL ends with pages[i]. Only the path is checked, not the host.
        int[] rows = {R.id.section_layout_resident_tutorial, R.id.section_layout_privacy_policy, R.id.section_layout_terms_of_use};
        String[] pages = {"/resident-tutorial.html", "/privacy-policy.html", "/terms-of-use.html"};
        for (int i = 0; i < rows.length; i++) {
            click(rows[i]);
            Intent page = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertTrue(page.getDataString().endsWith(pages[i]));
        }
        // The pages open in other activities, so Help stays the top fragment.
        assertTrue(top() instanceof HelpFragment);
    }
}

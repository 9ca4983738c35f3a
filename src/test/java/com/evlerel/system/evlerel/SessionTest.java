/*
 * Robolectric tests cover the app's start against a PortalServer: the session check that picks
 * login or home, the login form and its errors, the home screen's text blocks, image and timed
 * access code, and how the app handles server errors and replies that arrive after the screen has
 * changed. held and release are shared with the other test classes. held delays an endpoint's
 * failing reply, the test then leaves the screen, and release lets the reply through and waits
 * until the app has handled it before the test asserts anything.
 */
package com.evlerel.system.evlerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import portal.PortalServer;

/** The start: session check, login and the home screen, against the portal stand-in. */
public class SessionTest extends AppTestBase {

    /** Holds the endpoint's reply, a server error, until the latch is released, so the user can leave first. */
    static CountDownLatch held(PortalServer portal, String endpoint) {
        // Registered in portal.held under the endpoint, the latch keeps that endpoint's reply back
        // until it is counted down.
        CountDownLatch latch = new CountDownLatch(1);
        portal.held.put(endpoint, latch);
        portal.on(endpoint, call -> {
            throw new IllegalStateException("down");
        });
        return latch;
    }

    /** Releases a held reply and idles until the app has handled every reply. */
    static void release(AppTestBase test, CountDownLatch latch) throws Exception {
        // Counting down first lets the held reply go out; waitForReplies then keeps the test's
        // next assertion from running before the app has seen that reply.
        latch.countDown();
        test.waitForReplies();
    }

    @Test
    public void sessionCheckGoesToLoginWithoutACookieAndHomeWithOne() {
        // With no session cookie yet, check_logged is sent and the login screen comes up with the
        // drawer locked shut.
        launch();
        waitForTop(LoginFragment.class);
        assertNotNull(portal.last("check_logged"));
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));

        // After login the drawer opens freely.
        loggedIn();
        drawer = activity.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
        // A new start keeps the stored session cookie, which check_logged honours.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForTop(HomeFragment.class);
    }

    @Test
    public void loginFillsTheUserAndShowsHome() {
        loggedIn();
        // Seven listed permissions here match the seven permission switches the add-user form
        // shows in SystemUsersTest.
        assertEquals("Ada Lovelace", app.user.record.get("r_name"));
        assertEquals("US", app.user.r_data_vars.get("country"));
        assertTrue(app.user.granted_perms.contains(300));
        assertEquals(10, app.user.live_response_window);
        assertEquals(7, app.user.permission_list.length());
    }

    @Test
    public void aLoginReplyAfterTheScreenWasRebuiltIsDropped() throws Exception {
        // The login reply is held and then fails.
        CountDownLatch login = held(portal, "process_login");
        launch();
        waitForTop(LoginFragment.class);
        type(R.id.username_input, "ada");
        type(R.id.password_input, "gate-4321");
        click(R.id.login_button);
        // The device turns while the login is pending.
        activity = controller.recreate().get();
        release(this, login);
        waitForTop(LoginFragment.class);
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        launch();
        waitForTop(LoginFragment.class);
        type(R.id.username_input, "ada");
        type(R.id.password_input, "wrong");
        click(R.id.login_button);
        // The server's refusal text lands in main_error, and the login screen stays on top.
        TextView main_error = top().getView().findViewById(R.id.main_error);
        waitFor(() -> main_error.getText().length() > 0);
        assertEquals("Wrong username or password", main_error.getText().toString());
        assertTrue(top() instanceof LoginFragment);
    }

    @Test
    public void anEmptyFieldShowsItsErrorAndSendsNothing() {
        launch();
        waitForTop(LoginFragment.class);
        // With only a username, the password field gets its error; with an empty username, the
        // username field gets its own; neither click sends process_login.
        type(R.id.username_input, "ada");
        click(R.id.login_button);
        EditText password = top().getView().findViewById(R.id.password_input);
        assertEquals(activity.getString(R.string.error_invalid_password), password.getError().toString());
        type(R.id.username_input, "");
        click(R.id.login_button);
        EditText username = top().getView().findViewById(R.id.username_input);
        assertEquals(activity.getString(R.string.error_invalid_username), username.getError().toString());
        assertNull(portal.last("process_login"));
    }

    @Test
    public void forgottenPasswordOpensTheBrowser() {
        launch();
        waitForTop(LoginFragment.class);
        click(R.id.forgot_password_button);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Only the path is checked, so the base URL the app uses does not matter here.
        assertTrue(intent.getData().toString().endsWith("/resident/forgot_password"));
    }

    @Test
    public void homeShowsTheTextBlocksAndTheImage() {
        loggedIn();
        LinearLayout blocks = top().getView().findViewById(R.id.home_text_layout);
        // Five children are expected: the heading at 0 in bold, the text at 2 and an ImageView at
        // 4.
        waitFor(() -> blocks.getChildCount() == 5);
        TextView heading = (TextView) blocks.getChildAt(0);
        assertEquals("Welcome", heading.getText().toString());
        assertEquals(Typeface.BOLD, heading.getTypeface().getStyle());
        assertEquals("Office hours", ((TextView) blocks.getChildAt(2)).getText().toString());
        assertTrue(blocks.getChildAt(4) instanceof ImageView);
    }

    @Test
    public void accessCodeIsShownAndCountsDown() {
        // A validity of 4 seconds; idling 5 seconds below runs past it.
        portal.session.access_code_validity = 4;
        loggedIn();
        click(R.id.access_code_button);
        ImageView image = top().getView().findViewById(R.id.access_code_image_view);
        TextView counter = top().getView().findViewById(R.id.access_code_counter);
        waitFor(() -> image.getDrawable() != null);
        assertEquals(View.VISIBLE, counter.getVisibility());
        assertEquals(200, image.getDrawable().getIntrinsicWidth());
        // The counter may already have ticked, so it is only bounded by 4.
        assertTrue(Integer.parseInt(counter.getText().toString()) <= 4);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // On expiry the bitmap is gone, the counter is hidden and the button is clickable again.
        assertNull(((BitmapDrawable) image.getDrawable()).getBitmap());
        assertEquals(View.GONE, counter.getVisibility());
        assertTrue(top().getView().findViewById(R.id.access_code_button).isClickable());
    }

    @Test
    public void theAccessCodeCountdownEndsWithTheHomeScreen() {
        portal.session.access_code_validity = 4;
        loggedIn();
        click(R.id.access_code_button);
        ImageView image = top().getView().findViewById(R.id.access_code_image_view);
        waitFor(() -> image.getDrawable() != null);
        // The user leaves home while the code counts down, and comes back to a new home screen.
        openDrawerItem(R.id.nav_notifications);
        waitForTop(NotificationsFragment.class);
        openDrawerItem(R.id.nav_home);
        waitForTop(HomeFragment.class);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Once that code expires, the home screen now on top must have its access code button
        // clickable.
        assertTrue(top().getView().findViewById(R.id.access_code_button).isClickable());
    }

    @Test
    public void aServerErrorReplyShowsItsMessage() {
        // home_text throws, which the user sees as the server error message.
        portal.on("home_text", call -> {
            throw new IllegalStateException("down");
        });
        // A page that is not the API's JSON, as a proxy on the way may send, is a server error too.
        portal.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().endsWith("/generate_access_code")) return new MockResponse().setBody("<html>Bad gateway</html>");
                return portal.dispatch(request);
            }
        });
        loggedIn();
        // The first dialog comes from the failed home_text request.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        android.app.AlertDialog first = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = first.findViewById(android.R.id.message);
        assertEquals("Server error, please try again in a while", message.getText().toString());

        // After dismissing it, tapping the access code button must raise a second dialog with the
        // same message for the HTML reply.
        first.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        click(R.id.access_code_button);
        // Comparing with first makes the wait end only when a new dialog appears.
        waitFor(() -> ShadowDialog.getLatestDialog() != first);
        message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Server error, please try again in a while", message.getText().toString());
        // After the failure the button is clickable again.
        assertTrue(top().getView().findViewById(R.id.access_code_button).isClickable());
    }
}

package com.evlerel.system.evlerel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import games.GamesStandIn;
import portal.PortalServer;

/**
 * Starts the portal and games stand-ins, points the App's config at them and launches
 * MainActivity, as the host would. Server, GamesServer and WSocket are process singletons bound
 * to the first App; Robolectric makes a new App for each test, so they are made anew for it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static final String REAL_HOST = "https://portal.example";

    protected App app;
    protected PortalServer portal;
    protected GamesStandIn games;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startPortal() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        // Clearing each singleton's static instance makes the getInstance calls below build new
        // ones bound to this test's App, not to an earlier test's.
        for (Class<?> single : new Class<?>[] {Server.class, GamesServer.class, WSocket.class}) {
            Field instance = single.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        app.server = Server.getInstance(app);
        app.games_server = GamesServer.getInstance(app);

        portal = new PortalServer().start();
        pointConfig(app, "s_", portal.address());
        games = new GamesStandIn().start();
        pointConfig(app, "g_", games.address());
    }

    @After
    public void stopPortal() throws Exception {
        portal.stop();
        games.stop();
        // The process lifecycle owner outlives this App in the test process; on a device the
        // process ends with it.
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(app);
    }

    /** The setting: config values of the given prefix go to the stand-in instead of the real host. */
    static void pointConfig(App app, String key_prefix, String address) {
        for (Map.Entry<String, String> entry : app.config.entrySet()) {
            if (entry.getKey().startsWith(key_prefix) && entry.getValue().startsWith(REAL_HOST)) {
                // Only the host part is swapped and the path is kept: REAL_HOST + "/login" becomes
                // address + "/login".
                entry.setValue(address + entry.getValue().substring(REAL_HOST.length()));
            }
        }
    }

    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    protected void waitFor(BooleanSupplier condition) {
        // This uses wall-clock time because the replies come from server threads that the looper's
        // clock does not drive.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The condition is checked before the deadline, so a condition that already holds
            // never times out.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The pause gives the server and network threads time to make progress between
                // idles.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** True once every request the app sent is answered and its reply posted to the main thread. */
    protected boolean repliesPosted() {
        try {
            Field client = Server.class.getDeclaredField("ok_http_client");
            client.setAccessible(true);
            // The count is of calls still running in OkHttp's dispatcher; zero means each one has
            // finished and handed off its reply.
            return ((okhttp3.OkHttpClient) client.get(app.server)).dispatcher().runningCallsCount() == 0;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until every portal call the app made is answered and its reply handled. */
    protected void waitForReplies() {
        waitFor(this::repliesPosted);
        // This extra idle runs a reply posted just after the last idle inside waitFor, but before
        // the count reached zero.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The fragment shown on top of content_frame, once one is. */
    protected Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected <T extends Fragment> T waitForTop(Class<T> type) {
        // A fragment can be on top before its view exists, and callers read views from it, so both
        // checks are needed.
        waitFor(() -> type.isInstance(top()) && top().getView() != null);
        return type.cast(top());
    }

    /** Launches MainActivity and logs in through the login screen, up to the home screen. */
    protected MainActivity loggedIn() {
        launch();
        waitForTop(LoginFragment.class);
        // The portal's own record and password are used, so the login it checks succeeds.
        type(R.id.username_input, portal.record.get("r_username"));
        type(R.id.password_input, portal.password);
        click(R.id.login_button);
        waitForTop(HomeFragment.class);
        return activity;
    }

    /** Opens a screen from the drawer as a user would. */
    protected void openDrawerItem(int item_id) {
        com.google.android.material.navigation.NavigationView navigation = activity.findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(item_id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks an action bar item once it is shown and enabled. */
    protected void menu(int id) {
        // The item can be shown before it is enabled, so the wait is for both.
        waitFor(() -> activity.findViewById(id) != null && activity.findViewById(id).isEnabled());
        assertTrue(activity.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A form counts edits only a second after it is filled (FormWatcher). */
    protected void waitForFormWatcher() {
        try {
            // 1200 ms is just past the form watcher's one second.
            Thread.sleep(1200);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void type(int id, String text) {
        ((EditText) top().getView().findViewById(id)).setText(text);
    }

    protected void click(int id) {
        View view = top().getView().findViewById(id);
        // performClick returns false when the view has no click listener, so a button that was
        // never wired fails here.
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }
}

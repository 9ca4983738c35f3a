/*
 * Hosts every screen of the app in one content frame and switches between them. onCreate wires the
 * navigation drawer, locks it shut and starts on CheckingFragment. goToLogin and userLogged then
 * swap in a root screen, with the drawer locked or unlocked, and the drawer's items go through
 * setFragment, which puts one screen above that root on the back stack. Fragments reach back into
 * this activity for shared UI: showProgress fades between a form and a progress bar,
 * showNotificationBanner flashes a message, and popBackStackImmediate closes the screen on top.
 */
package com.evlerel.system.evlerel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The resident's main screen: checks the session, then shows login or the home screen, and opens
 * the other screens from the navigation drawer, which stays locked while nobody is logged in.
 */
public class MainActivity extends AppCompatActivity implements App.FragmentSwitcher {

    /**
     * The application object, cast from the application context; it must be an App or the cast in
     * onCreate throws.
     */
    private App app;

    /**
     * Used for every screen change, so all screens share this activity's one back stack.
     */
    private FragmentManager fm;
    private DrawerLayout drawer_layout;
    /**
     * Drives the drawer from the action bar's home button; showRoot enables its indicator only
     * while the home screen is the root.
     */
    private ActionBarDrawerToggle drawer_toggle;

    /**
     * Shared by every fragment through showNotificationBanner, and hidden again after each
     * message.
     */
    private TextView notification_banner;

    public boolean form_has_changed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (App) getApplicationContext();

        setContentView(R.layout.activity_main);

        fm = getSupportFragmentManager();

        notification_banner = (TextView) findViewById(R.id.notification_banner);

        drawer_layout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer_toggle = new ActionBarDrawerToggle(this, drawer_layout, R.string.drawer_open, R.string.drawer_close);
        // As a DrawerListener the toggle follows the drawer while it slides, so its indicator
        // stays in step.
        drawer_layout.addDrawerListener(drawer_toggle);
        // Locked closed until userLogged unlocks it, so no screen can be opened from the drawer
        // before the session check and login finish.
        drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        NavigationView navigation = (NavigationView) findViewById(R.id.nav_view);
        navigation.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Each item maps to a screen name for setFragment; games alone starts a separate
                // activity, and home rebuilds the root instead of stacking a screen.
                switch (item.getItemId()) {
                    case R.id.nav_home:
                        setFragment("home");
                        break;
                    case R.id.nav_live:
                        setFragment("live");
                        break;
                    case R.id.nav_notifications:
                        setFragment("notifications");
                        break;
                    case R.id.nav_temporary_visitors:
                        setFragment("temporary_visitors");
                        break;
                    case R.id.nav_permanent_visitors:
                        setFragment("permanent_visitors");
                        break;
                    case R.id.nav_events:
                        setFragment("events");
                        break;
                    case R.id.nav_previous_visitors:
                        setFragment("previous_visitors");
                        break;
                    case R.id.nav_vehicles:
                        setFragment("vehicles");
                        break;
                    case R.id.nav_contacts:
                        setFragment("contacts");
                        break;
                    case R.id.nav_information:
                        setFragment("information");
                        break;
                    case R.id.nav_community_directory:
                        setFragment("community_directory");
                        break;
                    case R.id.nav_access_history:
                        setFragment("access_history");
                        break;
                    case R.id.nav_system_users:
                        setFragment("system_users");
                        break;
                    case R.id.nav_account:
                        setFragment("account");
                        break;
                    case R.id.nav_settings:
                        setFragment("settings");
                        break;
                    case R.id.nav_help:
                        setFragment("help");
                        break;
                    case R.id.nav_games:
                        // Started on top of this activity, so the fragment stack behind it is left
                        // as it is.
                        startActivity(new Intent(MainActivity.this, GamesActivity.class));
                        break;
                }
                // The drawer is closed after any item, including ids not listed; returning true
                // marks the item as selected.
                drawer_layout.closeDrawers();
                return true;
            }
        });

        // The first root screen; the drawer stays locked, and neither the drawer icon nor the home
        // button shows until a later root is HomeFragment.
        showRoot(CheckingFragment.newInstance());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume, not only in onCreate, so the field points here again after another
        // activity, such as GamesActivity, has been in front.
        app.current_activity = this;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle takes the home button to open or close the drawer; any other item falls
        // through to the default handling.
        if (drawer_toggle.onOptionsItemSelected(item)) return true;
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a top-level screen above home, in place of any other; the way back leads to home.
     */
    @Override
    public void setFragment(String name) {
        Fragment fragment = null;
        // The tag is the screen name, except that both visitor lists share the tag "visitors", so
        // the open list is found under one tag whichever type it shows.
        String tag = name;
        switch (name) {
            case "home":
                // Home is a root, not a stacked screen, so it goes through userLogged, which also
                // unlocks the drawer.
                userLogged();
                return;
            case "live":
                fragment = LiveFragment.newInstance();
                break;
            case "notifications":
                fragment = NotificationsFragment.newInstance();
                break;
            case "temporary_visitors":
                // Type 1 for temporary visitors, 2 below for permanent; no event, so event id 0
                // and an empty event name.
                fragment = VisitorsFragment.newInstance(1, 0, "");
                tag = "visitors";
                break;
            case "permanent_visitors":
                fragment = VisitorsFragment.newInstance(2, 0, "");
                tag = "visitors";
                break;
            case "events":
                fragment = EventsFragment.newInstance();
                break;
            case "previous_visitors":
                fragment = PreviousVisitorsFragment.newInstance();
                break;
            case "vehicles":
                fragment = VehiclesFragment.newInstance();
                break;
            case "contacts":
                fragment = ContactsFragment.newInstance();
                break;
            case "information":
                fragment = InformationFragment.newInstance();
                break;
            case "community_directory":
                fragment = CommunityDirectoryFragment.newInstance();
                break;
            case "access_history":
                fragment = AccessHistoryFragment.newInstance(0);
                break;
            case "system_users":
                fragment = SystemUsersFragment.newInstance();
                break;
            case "account":
                fragment = AccountFragment.newInstance();
                break;
            case "settings":
                fragment = SettingsFragment.newInstance();
                break;
            case "help":
                fragment = HelpFragment.newInstance();
                break;
        }
        // Popping the whole stack first keeps at most one stacked screen above the root, so back
        // from any drawer screen returns straight to the root rather than to the previous drawer
        // screen.
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.content_frame, fragment, tag);
        // This back-stack entry is what lets back undo the replace and bring the root screen back.
        transaction.addToBackStack(tag);
        transaction.commit();
    }

    public void goToLogin() {
        // Locked before the swap so the drawer cannot be pulled open over the login screen.
        drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        showRoot(LoginFragment.newInstance());
    }

    public void userLogged() {
        drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        showRoot(HomeFragment.newInstance());
    }

    /**
     * Clears every stacked screen and puts the given one in the frame without a back-stack entry,
     * so back from a root leaves the activity instead of revealing an older screen.
     */
    private void showRoot(Fragment fragment) {
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.beginTransaction().replace(R.id.content_frame, fragment).commit();
        // Only the home screen gets the drawer icon and the home button; the checking and login
        // screens show neither.
        drawer_toggle.setDrawerIndicatorEnabled(fragment instanceof HomeFragment);
        getSupportActionBar().setDisplayHomeAsUpEnabled(fragment instanceof HomeFragment);
        // syncState redraws the indicator after the change so the action bar matches the new root.
        drawer_toggle.syncState();
    }

    /**
     * Used by fragments, for example by their error dialogs, to close the screen on top.
     */
    public void popBackStackImmediate() {
        fm.popBackStackImmediate();
    }

    /**
     * Hides the form and shows the progress view (true), or the reverse, fading each over the
     * short animation time.
     */
    public void showProgress(final boolean show, final LinearLayout form, final ProgressBar progress) {
        // The keyboard is hidden first so it does not stay over the progress view.
        App.hideKeyboard(this);

        // The system's short animation time in milliseconds, used for both fades.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility is set at once and again when each fade ends, so each view finishes in its
        // final state even if an earlier call's animation was still running.
        form.setVisibility(show ? View.GONE : View.VISIBLE);
        form.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                form.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        progress.setVisibility(show ? View.VISIBLE : View.GONE);
        progress.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progress.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Any type other than "error" gets the success colour. The banner fades in over 500 ms and
     * starts fading out after 2 s.
     */
    public void showNotificationBanner(String type, String msg) {
        // Only the exact type "error" picks the error colour; type must not be null.
        if (type.equals("error")) {
            notification_banner.setBackgroundColor(getResources().getColor(R.color.notification_banner_error));
        }
        else {
            notification_banner.setBackgroundColor(getResources().getColor(R.color.notification_banner_success));
        }
        notification_banner.setText(msg);
        // Alpha is reset to 0 before showing, so each banner fades in from transparent even if the
        // last one was still visible.
        notification_banner.setAlpha(0f);
        notification_banner.setVisibility(View.VISIBLE);
        notification_banner.animate().alpha(1f).setDuration(500);

        TimerTask task = new TimerTask() {
            public void run() {
                hideNotificationBanner();
            }
        };
        // A new Timer for each banner; its task runs on the timer's own thread after 2000 ms.
        Timer timer = new Timer();
        timer.schedule(task, 2000L);
    }

    private void hideNotificationBanner() {
        // The TimerTask runs off the UI thread, and views may only be changed on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The one-second fade-out ends by setting GONE, so the hidden banner takes no
                // space in the layout.
                notification_banner.animate().alpha(0f).setDuration(1000).withEndAction(new Runnable() {
                    public void run() {
                        notification_banner.setVisibility(View.GONE);
                    }
                });
            }
        });
    }
}

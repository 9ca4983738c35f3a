/*
 * Drives the Games screen end to end under Robolectric, with the shared `games` object on the
 * other end of the socket recording each request, its reply settings and its stored profile,
 * challenges and photos. Each test logs in through `openGames`, waits for the greeting with
 * `waitConnected`, then moves between fragments and checks both the views and what `games`
 * received. The helpers idle the main looper after clicks and lay out lists by hand, because
 * Robolectric runs posted work and creates rows only when asked. The later tests cover the socket
 * lifecycle: backgrounding, a dropped connection and a refused one.
 */
package com.evlerel.system.evlerel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;

/** The games: drawer entry, socket session, daily games and challenges, profile, app lifecycle. */
public class GamesTest extends AppTestBase {

    /**
     * Set by `openGames`; later tests drive its lifecycle directly to move the app to the
     * background and back.
     */
    private ActivityController<GamesActivity> games_controller;
    /**
     * Same activity as `games_controller.get()`, kept so the view helpers need no controller.
     */
    private GamesActivity games_activity;

    /** Logs in, opens Games from the drawer and starts the activity it asks for, as the system would. */
    private GamesActivity openGames() {
        // The launching activity has to be logged in before the drawer offers Games.
        loggedIn();
        openDrawerItem(R.id.nav_games);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GamesActivity.class.getName(), intent.getComponent().getClassName());
        // Pauses the drawer activity before the new one is built and stops it after, in the order
        // the system uses when one activity replaces another.
        controller.pause();
        games_controller = Robolectric.buildActivity(GamesActivity.class, intent).setup();
        controller.stop();
        games_activity = games_controller.get();
        return games_activity;
    }

    /**
     * Looks only in the games activity, not the launching one held by `activity`.
     */
    private View gamesView(int id) {
        return games_activity.findViewById(id);
    }

    /** Waits for the greeting and for the overlay to go. */
    private void waitConnected() {
        // Both conditions are needed: the overlay can be gone before the greeting sets the user's
        // ident, and the ident can arrive while the overlay still shows.
        waitFor(() -> gamesView(R.id.overlay_layout).getVisibility() == View.GONE && app.games_user.getIdent() != null);
        assertEquals(games.ident, app.games_user.getIdent());
    }

    private <T extends Fragment> T waitForGamesTop(Class<T> type) {
        // A fragment of the right type can be on top before its view is created, so the check also
        // waits for `getView()`, which callers use at once.
        waitFor(() -> type.isInstance(gamesTop()) && gamesTop().getView() != null);
        return type.cast(gamesTop());
    }

    private Fragment gamesTop() {
        // Whatever fragment `content_frame` holds now, or null if none has been added.
        return games_activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private void tap(View view) {
        // `performClick` returns false when no click listener is set, so the assert fails on a
        // button that does nothing; idling then runs what the listener posted.
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        // Throws ClassCastException if the view with this id is not a TextView.
        return ((TextView) gamesView(id)).getText().toString();
    }

    /** The name and difficulty shown on each row of the list, laid out as on a phone screen. */
    private String rows(RecyclerView list) {
        // A RecyclerView that was never measured and laid out has no view holders, and
        // `findViewHolderForAdapterPosition` would return null. The 3000-pixel height is enough
        // for every row these tests expect, so each position gets a holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 3000);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Fails with a NullPointerException if a row lies outside the laid-out area, which
            // would show that the list holds more rows than fit.
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            out.append(((TextView) row.findViewById(R.id.game_name)).getText()).append(" ")
                .append(((TextView) row.findViewById(R.id.game_diff)).getText()).append(";");
        }
        // For example, four daily games give "Edges Easy;Memory Medium;Logically Medium;Slide
        // Medium;", with a trailing ";" after every row.
        return out.toString();
    }

    @Test
    public void gamesOpensFromTheDrawerConnectsAndListsTheDailyGamesAndChallenges() throws Exception {
        openGames();
        waitConnected();
        GamesMainFragment main = waitForGamesTop(GamesMainFragment.class);
        RecyclerView list = main.getView().findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        assertEquals("Edges Easy;Memory Medium;Logically Medium;Slide Medium;", rows(list));
        // An empty list asks with last_id "0"; once four games are held, the next request carries
        // "4".
        assertEquals("0", games.last("set_view", "daily_games").getString("last_id"));
        assertEquals(View.VISIBLE, main.getView().findViewById(R.id.prize_layout).getVisibility());

        // The challenges section fills the same RecyclerView, so its count drops from 4 to 2.
        tap(main.getView().findViewById(R.id.section_btn_challenges));
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("Logically Hard;Slide Easy;", rows(list));
        assertEquals(View.VISIBLE, main.getView().findViewById(R.id.new_challenge_btn).getVisibility());
    }

    @Test
    public void aListReplyThatComesAfterASectionSwitchGoesToItsOwnList() throws Exception {
        // Each reply is held back for a second, so the daily reply is still pending when the
        // section is switched.
        games.reply_delay = 1000;
        openGames();
        waitConnected();
        GamesMainFragment main = waitForGamesTop(GamesMainFragment.class);
        RecyclerView list = main.getView().findViewById(R.id.recyclerView);
        waitFor(() -> games.last("set_view", "daily_games") != null);
        tap(main.getView().findViewById(R.id.section_btn_challenges));
        // The daily reply arrives after the switch but must not fill the challenges list, which
        // shows only its own two rows.
        waitFor(() -> games.last("set_view", "challenges") != null && list.getAdapter().getItemCount() == 2);
        assertEquals("Logically Hard;Slide Easy;", rows(list));

        tap(main.getView().findViewById(R.id.section_btn_daily));
        // The daily rows appear at once, without a wait, because the late reply was kept for the
        // daily list.
        assertEquals("Edges Easy;Memory Medium;Logically Medium;Slide Medium;", rows(list));
        // Going back to daily sends a new request that asks only for games after the four already
        // held.
        waitFor(() -> games.last("set_view", "daily_games").optString("last_id").equals("4"));
    }

    @Test
    public void theShownTabTappedAgainKeepsItsScreenAndTheGameUnderIt() {
        openGames();
        waitConnected();
        RecyclerView list = waitForGamesTop(GamesMainFragment.class).getView().findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        // Lays the list out so the holder for position 0 exists before it is tapped.
        rows(list);
        // Row 0 is Edges, so the tap opens GameEdgesFragment on top of the main list.
        tap(list.findViewHolderForAdapterPosition(0).itemView);
        waitForGamesTop(GameEdgesFragment.class);
        BottomNavigationView navigation = (BottomNavigationView) gamesView(R.id.games_bottom_navigator);
        navigation.setSelectedItemId(R.id.nav_profile);
        waitForGamesTop(GamesProfileEditFragment.class);

        // Reselecting the tab that is already shown must neither push a second profile nor pop the
        // Edges game, so the back stack stays at main, Edges and profile.
        navigation.setSelectedItemId(R.id.nav_profile);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gamesTop() instanceof GamesProfileEditFragment);
        assertEquals(3, games_activity.getSupportFragmentManager().getBackStackEntryCount());

        // Selecting main pops back to the single main entry.
        navigation.setSelectedItemId(R.id.nav_main);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gamesTop() instanceof GamesMainFragment);
        assertEquals(1, games_activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void aNewChallengeOfTheChosenTypeAndDifficultyIsCreatedAndListed() throws Exception {
        openGames();
        waitConnected();
        GamesMainFragment main = waitForGamesTop(GamesMainFragment.class);
        RecyclerView list = main.getView().findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        tap(main.getView().findViewById(R.id.section_btn_challenges));
        waitFor(() -> list.getAdapter().getItemCount() == 2);

        tap(main.getView().findViewById(R.id.new_challenge_btn));
        GamesNewChallengeFragment form = waitForGamesTop(GamesNewChallengeFragment.class);
        assertEquals(games_activity.getString(R.string.new_challenge_title), ((TextView) form.getView().findViewById(R.id.title_val)).getText().toString());
        Spinner type = form.getView().findViewById(R.id.challenge_type_input);
        Spinner diff = form.getView().findViewById(R.id.challenge_diff_input);
        // The form opens with Slide as its default type.
        assertEquals("Slide", type.getSelectedItem());
        type.setSelection(2);
        // The difficulty spinner is refilled after the type changes, and the new type has three
        // difficulties ending in Expert.
        waitFor(() -> diff.getAdapter().getCount() == 3 && "Expert".equals(diff.getAdapter().getItem(2)));
        diff.setSelection(2);
        tap(form.getView().findViewById(R.id.save_btn));

        // The dialog appears only after the server has answered create_challenge.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        JSONObject sent = games.last("create_challenge", null);
        assertEquals("3", sent.getString("ch_type"));
        assertEquals("5", sent.getString("ch_diff"));
        // The stored challenges grow from two to three, and the new one is at index 0.
        assertEquals(3, games.challenges.size());
        assertEquals(168, games.challenges.get(0).getJSONObject("ch_data").getJSONArray("puzz").length());
        AlertDialog created = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(games_activity.getString(R.string.games_challenge_created_title), shadowOf(created).getTitle().toString());
        // Confirming the dialog closes the form and returns to the main list.
        created.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gamesTop() instanceof GamesMainFragment);

        // The list asks only for records newer than the ones it holds, and appends them.
        tap(main.getView().findViewById(R.id.section_btn_daily));
        waitFor(() -> games.last("set_view", "daily_games").optString("last_id").equals("4"));
        tap(main.getView().findViewById(R.id.section_btn_challenges));
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        // The challenges request asks after the two it holds, and the new record is appended at
        // the end of the list as "Memory Expert".
        assertEquals("2", games.last("set_view", "challenges").getString("last_id"));
        assertEquals("Logically Hard;Slide Easy;Memory Expert;", rows(list));
    }

    @Test
    public void theProfileLoadsFromTheGreetingAndSavesBack() throws Exception {
        // Seeding the profile before connecting makes the greeting carry an existing profile, so
        // the form opens filled in and without the terms box.
        games.profile.put("u_id", "1");
        games.profile.put("u_nick", "ada");
        games.profile.put("u_email", "ada@example.com");
        games.profile.put("u_about", "Puzzles at lunch");
        games.profile.put("pp", "");
        openGames();
        waitConnected();
        ((BottomNavigationView) gamesView(R.id.games_bottom_navigator)).setSelectedItemId(R.id.nav_profile);
        GamesProfileEditFragment profile = waitForGamesTop(GamesProfileEditFragment.class);
        View view = profile.getView();
        // The form asks for the profile with set_view my_profile once it is shown.
        waitFor(() -> games.last("set_view", "my_profile") != null);
        assertEquals("ada", ((EditText) view.findViewById(R.id.pe_nick)).getText().toString());
        assertEquals("ada@example.com", ((EditText) view.findViewById(R.id.pe_email)).getText().toString());
        assertEquals("Puzzles at lunch", ((EditText) view.findViewById(R.id.pe_about)).getText().toString());
        // An existing profile shows the photo area and hides the terms checkbox, which a new
        // profile needs.
        assertEquals(View.VISIBLE, view.findViewById(R.id.pe_photo_layout).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.pe_terms_check).getVisibility());

        ((EditText) view.findViewById(R.id.pe_nick)).setText("countess");
        ((EditText) view.findViewById(R.id.pe_about)).setText("Engines");
        tap(view.findViewById(R.id.profile_save_btn));
        waitFor(() -> text(R.id.notification_banner).equals(games_activity.getString(R.string.pe_profile_saved)));
        // The save reaches three places: the stored profile, the fields sent in the call, and the
        // app's own games user.
        assertEquals("countess", games.profile.get("u_nick"));
        assertEquals("Engines", games.lastCall("save_profile").get("u_about"));
        assertEquals("countess", app.games_user.getProfileByKey("u_nick"));
        // The overlay shown during the save is hidden again once it succeeds.
        assertEquals(View.GONE, gamesView(R.id.overlay_layout).getVisibility());
    }

    @Test
    public void aSaveWhoseReplyIsCutOffOrComesAfterTheUserLeftEndsTheWait() throws Exception {
        games.profile.put("u_id", "1");
        games.profile.put("u_nick", "ada");
        openGames();
        waitConnected();
        ((BottomNavigationView) gamesView(R.id.games_bottom_navigator)).setSelectedItemId(R.id.nav_profile);
        View view = waitForGamesTop(GamesProfileEditFragment.class).getView();
        TextView main_error = view.findViewById(R.id.main_error);

        // With replies cut off, the save still has to end its wait: the overlay goes and a server
        // error is shown.
        games.cut_replies = true;
        tap(view.findViewById(R.id.profile_save_btn));
        waitFor(() -> gamesView(R.id.overlay_layout).getVisibility() == View.GONE);
        assertEquals("Server error, please try again in a while", main_error.getText().toString());

        games.cut_replies = false;
        // This reply is held back long enough for the user to leave the form before it arrives.
        games.reply_delay = 1000;
        ((EditText) view.findViewById(R.id.pe_nick)).setText("countess");
        tap(view.findViewById(R.id.profile_save_btn));
        assertEquals(View.VISIBLE, gamesView(R.id.overlay_layout).getVisibility());
        // Back leaves the profile form while the save is still pending.
        games_activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gamesTop() instanceof GamesMainFragment);
        // The late reply still clears the overlay on the main screen, and the save was done on the
        // other end.
        waitFor(() -> gamesView(R.id.overlay_layout).getVisibility() == View.GONE);
        assertEquals("countess", games.profile.get("u_nick"));
    }

    @Test
    public void aNewProfileNeedsTheTermsAndANick() {
        openGames();
        waitConnected();
        ((BottomNavigationView) gamesView(R.id.games_bottom_navigator)).setSelectedItemId(R.id.nav_profile);
        View view = waitForGamesTop(GamesProfileEditFragment.class).getView();
        TextView main_error = view.findViewById(R.id.main_error);
        // No u_id is seeded, so the user has no profile yet and the photo area is hidden.
        assertEquals(View.GONE, view.findViewById(R.id.pe_photo_layout).getVisibility());

        tap(view.findViewById(R.id.profile_save_btn));
        // Without the terms accepted the form stops before sending anything, so no save_profile
        // call is recorded.
        assertEquals(games_activity.getString(R.string.pe_should_accept_terms), main_error.getText().toString());
        assertNull(games.lastCall("save_profile"));

        ((CheckBox) view.findViewById(R.id.pe_terms_check)).setChecked(true);
        tap(view.findViewById(R.id.profile_save_btn));
        // With the terms accepted but no nick, the nick error appears only after a wait, and no
        // profile is created.
        waitFor(() -> main_error.getText().toString().equals("Please choose a nick"));
        assertFalse(app.games_user.hasProfile());

        ((EditText) view.findViewById(R.id.pe_nick)).setText("ada");
        tap(view.findViewById(R.id.profile_save_btn));
        waitFor(() -> text(R.id.notification_banner).equals(games_activity.getString(R.string.pe_profile_created)));
        assertEquals("ada", games.profile.get("u_nick"));
        // Once the profile is created, the form switches to its existing-profile layout: photo
        // shown, terms hidden.
        assertEquals(View.VISIBLE, view.findViewById(R.id.pe_photo_layout).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.pe_terms_check).getVisibility());
    }

    @Test
    public void aPickedPhotoIsSavedAndServed() throws Exception {
        games.profile.put("u_id", "1");
        games.profile.put("u_nick", "ada");
        games.profile.put("pp", "");
        File photo = File.createTempFile("photo", ".png");
        // Seven bytes whose first four are the PNG signature; the upload is compared to them byte
        // for byte.
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        Files.write(photo.toPath(), bytes);
        AccountTest.Gallery.path = photo.getAbsolutePath();
        // Registers the gallery provider under the "gallery" authority used by the picked content
        // URI.
        Robolectric.setupContentProvider(AccountTest.Gallery.class, "gallery");
        // Granting the storage permission up front skips the explanation dialog, so the tap starts
        // the picker at once.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        openGames();
        waitConnected();
        ((BottomNavigationView) gamesView(R.id.games_bottom_navigator)).setSelectedItemId(R.id.nav_profile);
        View view = waitForGamesTop(GamesProfileEditFragment.class).getView();
        tap(view.findViewById(R.id.pe_photo));
        ShadowActivity.IntentForResult picker = shadowOf(games_activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        // Hands the activity a picked image, as the chooser would on success.
        shadowOf(games_activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/images/1")));

        waitFor(() -> text(R.id.notification_banner).equals(games_activity.getString(R.string.pe_photo_save_success)));
        assertEquals(View.GONE, view.findViewById(R.id.pe_photo_saving_indicator).getVisibility());
        // The upload carries the name of the temp file behind the gallery row.
        assertEquals(photo.getName(), games.lastCall("save_profile_photo").get("new_photo.filename"));
        String pp = games.profile.get("pp");
        // The stored photo key is looked up in `games.photos` to check the uploaded bytes, and the
        // app's user holds the same key.
        assertArrayEquals(bytes, games.photos.get(pp));
        assertEquals(pp, app.games_user.getProfileByKey("pp"));
    }

    /** A cloud gallery's side of a pick: its rows have a name but no file path column. */
    public static class CloudGallery extends AccountTest.Gallery {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The projection, selection and order are ignored; every query returns this single row
            // with only a display name, so no file path can be read from it.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {"photo.png"});
            return cursor;
        }
    }

    @Test
    public void aPhotoPickAsksForTheStoragePermissionAfterTheExplanationAndNeedsAFilePath() throws Exception {
        games.profile.put("u_id", "1");
        games.profile.put("u_nick", "ada");
        // Registers CloudGallery under the "cloud" authority used by the picked URI below.
        Robolectric.setupContentProvider(CloudGallery.class, "cloud");
        // Asks for the rationale to be shown, so the first tap explains the permission instead of
        // starting the picker.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        openGames();
        waitConnected();
        ((BottomNavigationView) gamesView(R.id.games_bottom_navigator)).setSelectedItemId(R.id.nav_profile);
        View view = waitForGamesTop(GamesProfileEditFragment.class).getView();

        tap(view.findViewById(R.id.pe_photo));
        AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(games_activity.getString(R.string.g_storage_permission_error_title), shadowOf(explanation).getTitle().toString());
        // Confirming the explanation requests only the storage permission.
        tap(explanation.getButton(DialogInterface.BUTTON_POSITIVE));
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
            shadowOf(games_activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        tap(view.findViewById(R.id.pe_photo));
        ShadowActivity.IntentForResult picker = shadowOf(games_activity).getNextStartedActivityForResult();
        shadowOf(games_activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://cloud/photos/1")));
        shadowOf(Looper.getMainLooper()).idle();
        // A picked photo with no file path ends with the generic error, a hidden indicator and no
        // upload sent.
        assertEquals(games_activity.getString(R.string.text_generic_error), ((TextView) view.findViewById(R.id.main_error)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.pe_photo_saving_indicator).getVisibility());
        assertNull(games.lastCall("save_profile_photo"));
    }

    @Test
    public void theAppGoingToTheBackgroundDisconnectsAndComingBackReconnects() {
        // Runs the androidx startup initializers so the process lifecycle is tracked and the app's
        // background and foreground moves reach the socket.
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class);
        openGames();
        waitConnected();
        assertEquals(1, games.connections);
        assertTrue(games.connected());

        games_controller.pause().stop();
        // The process lifecycle reports the app as stopped only after a short delay, so the looper
        // is advanced a full second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> !games.connected());
        // The shared socket is stopped on purpose, which keeps it from reconnecting on its own
        // while in the background.
        assertTrue(WSocket.getInstance(app).isStopped());
        assertFalse(WSocket.getInstance(app).isConnected());

        games_controller.start().resume();
        waitConnected();
        waitFor(() -> games.connected());
        // Coming back opens a second connection rather than reusing the first.
        assertEquals(2, games.connections);
        assertFalse(WSocket.getInstance(app).isStopped());

        // Leaves the process lifecycle owner with no started activity, as a closed app would.
        games_controller.pause().stop().destroy();
        // Advances the looper past the same delay so the stop is delivered before the test ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void aDroppedSocketCountsDownAndReconnects() {
        openGames();
        waitConnected();
        // Closing the first server-side socket drops the connection without a stop, so the app
        // counts down to a reconnect.
        games.sockets.get(0).close(1001, "going away");
        waitFor(() -> text(R.id.overlay_msg).startsWith("Reconnecting in"));
        assertEquals(View.VISIBLE, gamesView(R.id.overlay_layout).getVisibility());
        // The countdown starts at 5 seconds and no reconnect has been tried yet.
        assertEquals(games_activity.getString(R.string.socket_reconnecting_in, 5), text(R.id.overlay_msg));
        assertEquals(1, games.connections);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds on, the count has gone from 5 to 3.
        assertEquals(games_activity.getString(R.string.socket_reconnecting_in, 3), text(R.id.overlay_msg));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Four more seconds pass the end of the countdown, so the second connection is made and
        // the overlay goes.
        waitFor(() -> gamesView(R.id.overlay_layout).getVisibility() == View.GONE && games.connections == 2);
    }

    @Test
    public void aRefusedConnectionShowsTheExitOverlayAndStaysClosed() {
        // Makes the server refuse the connection with this code, which picks the rejected_alt
        // message.
        games.refuse = "X_ALT";
        openGames();
        waitFor(() -> text(R.id.overlay_msg).equals(games_activity.getString(R.string.games_connection_rejected_alt)));
        Button exit = (Button) gamesView(R.id.overlay_positive_btn);
        assertEquals(View.VISIBLE, exit.getVisibility());
        assertEquals(games_activity.getString(R.string.games_exit), exit.getText().toString());
        // A refused connection stops the socket instead of scheduling a reconnect.
        assertTrue(WSocket.getInstance(app).isStopped());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Ten seconds later there has still been only one connection, and the message is
        // unchanged.
        assertEquals(1, games.connections);
        assertEquals(games_activity.getString(R.string.games_connection_rejected_alt), text(R.id.overlay_msg));

        tap(exit);
        // The overlay's exit button finishes the games activity.
        assertTrue(games_activity.isFinishing());
    }
}

/*
 * Robolectric tests of the system users screens: the user list, the options screen opened from a
 * row, the add and edit form with a switch per permission, deleting after a confirmation dialog,
 * and a user's access history. Every test calls openSystemUsers, which logs in, opens the list and
 * stores it in list for the row helpers. The portal's household users are both what the list shows
 * and where adds, edits and deletes land, so tests read them back after saving, or remove a user
 * to make a later request fail. held and release from SessionTest delay a reply so the test can
 * leave first.
 */
package com.evlerel.system.evlerel;

import static com.evlerel.system.evlerel.SessionTest.held;
import static com.evlerel.system.evlerel.SessionTest.release;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** System users: the list, adding, editing, deleting a user and its access history, against the portal stand-in. */
public class SystemUsersTest extends AppTestBase {

    /**
     * Set only by openSystemUsers; row(), openOptions() and waitForRows() need it set first.
     */
    private RecyclerView list;

    /** Logs in and opens System users from the drawer; waits for the stand-in's rows. */
    private void openSystemUsers() {
        loggedIn();
        openDrawerItem(R.id.nav_system_users);
        waitForTop(SystemUsersFragment.class);
        assertEquals(activity.getString(R.string.title_system_users), activity.getTitle().toString());
        list = top().getView().findViewById(R.id.recycler_view);
        // The row count to wait for is the portal's own user count, two in these tests.
        waitForRows(portal.household.users().size());
    }

    private void waitForRows(int count) {
        // Matching the child count as well means the rows are laid out, so row() and openOptions()
        // find a view holder for each position.
        waitFor(() -> list.getAdapter().getItemCount() == count && list.getChildCount() == count);
    }

    private String row(int position) {
        // While the list reloads, the row may have no holder yet.
        if (list.findViewHolderForAdapterPosition(position) == null) return "";
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // The two texts are joined with nothing between them, so the expected strings depend on
        // how the views show name and username.
        return ((TextView) row.findViewById(R.id.r_name)).getText().toString() + ((TextView) row.findViewById(R.id.r_username)).getText();
    }

    /** Opens the options of a row: their title is the user's name. */
    private SystemUserOptionsFragment openOptions(int position) {
        // performClick returns true only if the row has a click listener; idling the main looper
        // then runs the posted navigation to the options.
        assertTrue(list.findViewHolderForAdapterPosition(position).itemView.performClick());
        shadowOf(Looper.getMainLooper()).idle();
        return waitForTop(SystemUserOptionsFragment.class);
    }

    private <T extends View> T view(int id) {
        return top().getView().findViewById(id);
    }

    private Switch permission(int perm_id) {
        // Switches are found by tag, so permission 600 is "r_perm_600"; if no switch has the tag,
        // the result is null.
        return top().getView().findViewWithTag("r_perm_" + perm_id);
    }

    @Test
    public void listShowsTheAddressUsers() {
        openSystemUsers();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Grace Hopper (grace)", row(0));
        assertEquals("Alan Turing (alan)", row(1));
    }

    @Test
    public void addAUserWithChosenPermissions() {
        openSystemUsers();
        menu(R.id.menu_add_system_user);
        waitForTop(SystemUserFragment.class);
        assertEquals(activity.getString(R.string.add_system_user_title), activity.getTitle().toString());
        // One switch per permission of the resident's permission_list, and "all" for a resident who has them all.
        assertEquals(7, ((LinearLayout) view(R.id.permissions_list_layout)).getChildCount());
        assertEquals(activity.getString(R.string.resident_permission_600), permission(600).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.r_perm_all).getVisibility());
        // The password field shows when adding; editing hides it.
        assertEquals(View.VISIBLE, view(R.id.r_password_layout).getVisibility());
        // The relation field starts at relation 100.
        assertEquals(activity.getString(R.string.resident_relation_100), ((EditText) view(R.id.r_relation_field)).getText().toString());

        waitForFormWatcher();
        type(R.id.r_name_input, "Mary Somerville");
        type(R.id.r_username_input, "mary");
        type(R.id.r_password_input, "tides-1826");
        ((Spinner) view(R.id.r_relation_spinner)).setSelection(2);
        type(R.id.r_detail_input, "Visits on weekends");
        ((SwitchMaterial) view(R.id.r_active_input)).setChecked(false);
        // The two checked switches are sent as the JSON array [600,900].
        permission(600).setChecked(true);
        permission(900).setChecked(true);
        menu(R.id.menu_save);

        waitForTop(SystemUsersFragment.class);
        waitForRows(3);
        assertEquals("Mary Somerville (mary)", row(2));
        Map<String, String> added = portal.household.users().get(2);
        assertEquals("mary", added.get("r_username"));
        assertEquals("tides-1826", added.get("r_password"));
        assertEquals("30", added.get("r_relation"));
        assertEquals("Visits on weekends", added.get("r_detail"));
        assertEquals("0", added.get("r_active"));
        assertEquals("[600,900]", added.get("r_perms"));
        // The new user is row 2 both in the list and among the portal's users, and the added
        // banner shows.
        assertEquals(activity.getString(R.string.banner_record_added), ((TextView) activity.findViewById(R.id.notification_banner)).getText().toString());
    }

    @Test
    public void editAUserUpdatesTheOptionsAndTheList() {
        openSystemUsers();
        SystemUserOptionsFragment options = openOptions(0);
        assertEquals("Grace Hopper", activity.getTitle().toString());
        click(R.id.system_user_edit);
        waitForTop(SystemUserFragment.class);
        assertEquals(activity.getString(R.string.edit_system_user_title), activity.getTitle().toString());
        waitFor(() -> ((EditText) view(R.id.r_name_input)).getText().toString().equals("Grace Hopper"));
        // Row 0's user has id 21, which is used by get_user here and by edit_user below.
        assertEquals("21", portal.last("get_user").get("user_id"));
        assertEquals(View.GONE, view(R.id.r_password_layout).getVisibility());
        assertEquals("grace", ((EditText) view(R.id.r_username_input)).getText().toString());
        assertEquals(activity.getString(R.string.resident_relation_20), ((EditText) view(R.id.r_relation_field)).getText().toString());
        assertEquals("Lives upstairs", ((EditText) view(R.id.r_detail_input)).getText().toString());
        assertTrue(((SwitchMaterial) view(R.id.r_active_input)).isChecked());
        // The switches mirror the user's stored permissions, 700 and 800 here, so the "all" switch
        // is off.
        assertTrue(permission(700).isChecked());
        assertTrue(permission(800).isChecked());
        assertFalse(permission(600).isChecked());
        assertFalse(((SwitchMaterial) view(R.id.r_perm_all)).isChecked());

        waitForFormWatcher();
        type(R.id.r_name_input, "Grace B. Hopper");
        ((SwitchMaterial) view(R.id.r_perm_all)).setChecked(true);
        menu(R.id.menu_save);

        // The save returns to the options, whose title takes the new name.
        waitForTop(SystemUserOptionsFragment.class);
        assertEquals("Grace B. Hopper", activity.getTitle().toString());
        assertEquals("21", portal.last("edit_user").get("user_id"));
        assertEquals("ALL", portal.household.users().get(0).get("r_perms"));
        assertEquals("1", portal.household.users().get(0).get("r_active"));
        // The list underneath has reloaded too.
        activity.popBackStackImmediate();
        waitForTop(SystemUsersFragment.class);
        // row() gives "" until the reloaded rows are bound, so the wait retries until row 0 shows
        // the new name.
        waitFor(() -> list.getChildCount() == 2 && row(0).equals("Grace B. Hopper (grace)"));
    }

    @Test
    public void deleteAUserAfterConfirming() {
        openSystemUsers();
        openOptions(1);
        click(R.id.system_user_delete);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.confirm_delete_resident_msg), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // Here the negative button is the one that confirms the delete.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        waitForTop(SystemUsersFragment.class);
        waitForRows(1);
        assertEquals("Grace Hopper (grace)", row(0));
        // Row 1's user, id 22, is the one deleted, leaving one user in the list and in the portal.
        assertEquals("22", portal.last("delete_user").get("user_id"));
        assertEquals(1, portal.household.users().size());
        assertEquals(activity.getString(R.string.banner_record_deleted), ((TextView) activity.findViewById(R.id.notification_banner)).getText().toString());
    }

    @Test
    public void accessHistoryOpensForTheUser() {
        openSystemUsers();
        openOptions(1);
        click(R.id.system_user_pass_history);
        AccessHistoryFragment fragment = waitForTop(AccessHistoryFragment.class);
        // The history screen gets the user id as the int argument r_id and sends it as user_id.
        assertEquals(22, fragment.getArguments().getInt("r_id"));
        waitFor(() -> portal.last("access_history_for_user") != null);
        assertEquals("22", portal.last("access_history_for_user").get("user_id"));
    }

    @Test
    public void badValuesAreRefusedOnTheirFields() {
        openSystemUsers();
        menu(R.id.menu_add_system_user);
        waitForTop(SystemUserFragment.class);
        waitForFormWatcher();
        type(R.id.r_username_input, "ada");
        type(R.id.r_password_input, "abc");
        menu(R.id.menu_save);

        waitFor(() -> ((EditText) view(R.id.r_name_input)).getError() != null);
        // Each refusal lands on its own field: a missing name, a taken username and a three-letter
        // password, while the detail field gets none.
        assertEquals("Required", ((EditText) view(R.id.r_name_input)).getError().toString());
        assertEquals("This username is taken", ((EditText) view(R.id.r_username_input)).getError().toString());
        assertEquals("At least 6 characters", ((EditText) view(R.id.r_password_input)).getError().toString());
        assertNull(((EditText) view(R.id.r_detail_input)).getError());
        assertTrue(top() instanceof SystemUserFragment);
        // No user is added while any field is refused.
        assertEquals(2, portal.household.users().size());
    }

    @Test
    public void withoutAllPermissionsOnlyTheResidentsOwnCanBeGranted() {
        // The resident now holds only 300 and 600 instead of all permissions.
        portal.has_all_perms = false;
        portal.granted_perms.clear();
        portal.granted_perms.addAll(Arrays.asList(300, 600));
        openSystemUsers();
        openOptions(1);
        click(R.id.system_user_edit);
        waitForTop(SystemUserFragment.class);
        waitFor(() -> ((EditText) view(R.id.r_name_input)).getText().toString().equals("Alan Turing"));
        // Without all permissions, the "all" switch and the select label are hidden, and only the
        // resident's two permissions get switches.
        assertEquals(View.GONE, view(R.id.r_perm_all).getVisibility());
        assertEquals(View.GONE, view(R.id.r_permissions_select_label).getVisibility());
        assertEquals(2, ((LinearLayout) view(R.id.permissions_list_layout)).getChildCount());
        assertNotNull(permission(300));
        assertNotNull(permission(600));
        assertNull(permission(700));
        // Alan holds all permissions, which this resident cannot grant: nothing shows as granted.
        assertFalse(((SwitchMaterial) view(R.id.r_perm_all)).isChecked());
        assertFalse(permission(300).isChecked());

        waitForFormWatcher();
        permission(600).setChecked(true);
        menu(R.id.menu_save);
        waitForTop(SystemUserOptionsFragment.class);
        // Saving with 600 checked replaces that user's stored permissions with [600].
        assertEquals("[600]", portal.household.users().get(1).get("r_perms"));
    }

    @Test
    public void aFailedDeleteShowsTheReasonAndStays() {
        openSystemUsers();
        openOptions(0);
        // The user was removed elsewhere in the meantime.
        portal.household.users().remove(0);
        click(R.id.system_user_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // The wait accepts only a dialog showing the refusal, since the confirmation dialog came
        // first; the options must then still be on top.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
            && "The user was not found".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        assertTrue(top() instanceof SystemUserOptionsFragment);
    }

    @Test
    public void leavingBeforeTheDeleteReplyArrivesKeepsTheAppRunning() throws Exception {
        CountDownLatch delete = held(portal, "delete_user");
        openSystemUsers();
        openOptions(1);
        click(R.id.system_user_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling sends the delete before the user goes back from the options.
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed();
        waitForTop(SystemUsersFragment.class);
        // The late failure must leave the list on top.
        release(this, delete);
        assertTrue(top() instanceof SystemUsersFragment);
    }

    @Test
    public void aUserThatCannotBeLoadedLeavesTheForm() {
        openSystemUsers();
        openOptions(0);
        // Removing the user before Edit is tapped makes get_user fail; OK on its alert goes back
        // to the options.
        portal.household.users().remove(0);
        click(R.id.system_user_edit);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
            && ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().equals("The user was not found"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForTop(SystemUserOptionsFragment.class);
    }
}

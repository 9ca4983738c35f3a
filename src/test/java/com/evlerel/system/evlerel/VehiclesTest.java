/*
 * Drives the Vehicles screens end to end on Robolectric. Each test logs in, opens the list from
 * the drawer, and then works the list, the VehicleFragment form and its options menu. It checks
 * what the views show and, where data changes, what the portal object recorded or now holds.
 * openVehicles is the shared entry point: it returns the RecyclerView only once the adapter count
 * matches the household's vehicles and every row is a laid-out child, so row() can read holders by
 * position. Permission 600 gates editing, and a test that changes it does so before logging in.
 */
package com.evlerel.system.evlerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import portal.PortalServer;

/** Vehicles: the list, adding, editing and deleting a vehicle, against the portal stand-in. */
public class VehiclesTest extends AppTestBase {

    /** Logs in and opens Vehicles from the drawer; waits for the stand-in's rows. */
    private RecyclerView openVehicles() {
        loggedIn();
        openDrawerItem(R.id.nav_vehicles);
        // Blocks until VehiclesFragment is on top, so top() below returns this screen's fragment
        // and not the previous one.
        waitForTop(VehiclesFragment.class);
        assertEquals(activity.getString(R.string.title_vehicles), activity.getTitle().toString());
        RecyclerView list = top().getView().findViewById(R.id.recycler_view);
        // Both counts must match. The adapter can report the portal's size before RecyclerView has
        // attached a child for each row, and row() reads holders that exist only for attached
        // children.
        waitFor(() -> list.getAdapter().getItemCount() == portal.household.vehicles().size() && list.getChildCount() == list.getAdapter().getItemCount());
        return list;
    }

    private String row(RecyclerView list, int position) {
        // While the list reloads, the row may have no holder yet.
        if (list.findViewHolderForAdapterPosition(position) == null) return "";
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // The make and license texts are joined with no separator, so the license view's text must
        // already carry its own space and brackets, as in the expected "Make (PLATE)" strings.
        return ((TextView) row.findViewById(R.id.v_make)).getText().toString() + ((TextView) row.findViewById(R.id.v_license)).getText();
    }

    private void openRow(RecyclerView list, int position) {
        // performClick returns true only when a click listener ran, so a row with no listener
        // fails here. Idling the main looper then runs the work the click queued, such as opening
        // the form.
        assertTrue(list.findViewHolderForAdapterPosition(position).itemView.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private EditText field(int id) {
        // Looks only in top()'s view, so call it after waitForTop for the form, or it searches the
        // list screen instead.
        return top().getView().findViewById(id);
    }

    @Test
    public void listShowsTheAddressVehicles() {
        RecyclerView list = openVehicles();
        // The household starts with two vehicles. The other tests rely on row 0 having id "1" and
        // row 1 having id "2".
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Toyota (7ABC123)", row(list, 0));
        assertEquals("Ford (4XYZ987)", row(list, 1));
        // The note stays hidden while permission 600 is granted;
        // withoutPermission600TheScreensAreReadOnly shows the other case.
        assertEquals(View.GONE, top().getView().findViewById(R.id.perm_note).getVisibility());
    }

    @Test
    public void addAVehicle() {
        RecyclerView list = openVehicles();
        menu(R.id.menu_add_vehicle);
        waitForTop(VehicleFragment.class);
        assertEquals(activity.getString(R.string.add_vehicle_title), activity.getTitle().toString());
        Spinner state = top().getView().findViewById(R.id.v_state_input);
        // The resident's own state is chosen at first.
        assertEquals("CA - California", state.getSelectedItem());
        // Adding shows no delete item; findViewById on the activity gives null when no view exists
        // for that menu id.
        assertNull(activity.findViewById(R.id.menu_delete));

        // Typing starts only after waitForFormWatcher returns, so the keystrokes land once the
        // watcher is in place.
        waitForFormWatcher();
        type(R.id.v_make_input, "Honda");
        type(R.id.v_model_input, "Civic");
        type(R.id.v_year_input, "2021");
        type(R.id.v_color_input, "Red");
        type(R.id.v_desc_input, "Parks in the garage");
        // The spinner is positioned by the index of the code-and-name pair in the static US states
        // list. The stored v_state keeps only the code, as checked below.
        state.setSelection(app.static_data.getUsStates().indexOf(java.util.Arrays.asList("OR", "Oregon")));
        // The plate is typed in lower case, but the portal receives it in upper case (see the
        // check of v_license).
        type(R.id.v_license_input, "8hon221");
        menu(R.id.menu_save);

        waitForTop(VehiclesFragment.class);
        waitFor(() -> list.getAdapter().getItemCount() == 3 && list.getChildCount() == 3);
        // Index 2 is the new third entry, so the portal appends the added vehicle after the two it
        // started with.
        Map<String, String> added = portal.household.vehicles().get(2);
        assertEquals("Honda", added.get("v_make"));
        assertEquals("Civic", added.get("v_model"));
        assertEquals("2021", added.get("v_year"));
        assertEquals("Red", added.get("v_color"));
        assertEquals("Parks in the garage", added.get("v_desc"));
        assertEquals("OR", added.get("v_state"));
        assertEquals("8HON221", added.get("v_license"));
        assertEquals("Honda (8HON221)", row(list, 2));
        assertEquals(activity.getString(R.string.banner_record_added), ((TextView) activity.findViewById(R.id.notification_banner)).getText().toString());

        // The reload after the add was the only one: later resumes ask for the list no more.
        long asked = portal.received.stream().filter(call -> "vehicles".equals(call.get("endpoint"))).count();
        // Each pause and resume runs the fragment's resume path. If the list were asked for again,
        // the count of "vehicles" calls would rise.
        controller.pause().resume();
        controller.pause().resume();
        // Lets any request the resumes started finish before the recount, so a late list request
        // is still counted.
        waitForReplies();
        assertEquals(asked, portal.received.stream().filter(call -> "vehicles".equals(call.get("endpoint"))).count());
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void editAVehicle() {
        RecyclerView list = openVehicles();
        openRow(list, 1);
        waitForTop(VehicleFragment.class);
        assertEquals(activity.getString(R.string.edit_vehicle_title), activity.getTitle().toString());
        waitFor(() -> field(R.id.v_make_input).getText().toString().equals("Ford"));
        assertEquals("2020", field(R.id.v_year_input).getText().toString());
        // The spinner shows the stored vehicle's state, not the resident's own state that a new
        // vehicle starts with.
        assertEquals("NV - Nevada", ((Spinner) top().getView().findViewById(R.id.v_state_input)).getSelectedItem());
        // Row 1 was opened with id "2", so the form loads by record id, not by list position.
        assertEquals("2", portal.last("vehicle").get("v_id"));

        waitForFormWatcher();
        type(R.id.v_make_input, "Lincoln");
        type(R.id.v_color_input, "Black");
        menu(R.id.menu_save);

        waitForTop(VehiclesFragment.class);
        // row() returns an empty string while the holder is missing, so the condition keeps
        // retrying instead of throwing.
        waitFor(() -> list.getChildCount() == 2 && row(list, 1).equals("Lincoln (4XYZ987)"));
        assertEquals("2", portal.last("edit_vehicle").get("v_id"));
        assertEquals("Black", portal.household.vehicles().get(1).get("v_color"));
        assertEquals("NV", portal.household.vehicles().get(1).get("v_state"));
        // The edit changed the second entry in place and added none.
        assertEquals(2, portal.household.vehicles().size());
    }

    @Test
    public void deleteAVehicleAfterConfirming() {
        RecyclerView list = openVehicles();
        openRow(list, 0);
        waitForTop(VehicleFragment.class);
        waitFor(() -> field(R.id.v_make_input).getText().length() > 0);
        menu(R.id.menu_delete);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.confirm_delete_vehicle_msg), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // The negative button confirms here: the asserts below expect the vehicle gone after it is
        // clicked.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        waitForTop(VehiclesFragment.class);
        waitFor(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        assertEquals("Ford (4XYZ987)", row(list, 0));
        assertEquals(1, portal.household.vehicles().size());
        // Row 0 held the vehicle with id "1".
        assertEquals("1", portal.last("delete_vehicle").get("v_id"));
    }

    @Test
    public void badValuesAreRefusedOnTheirFields() {
        RecyclerView list = openVehicles();
        openRow(list, 0);
        waitForTop(VehicleFragment.class);
        waitFor(() -> field(R.id.v_make_input).getText().length() > 0);
        waitForFormWatcher();
        type(R.id.v_make_input, "");
        type(R.id.v_year_input, "1850");
        // Once upper-cased, this is the other vehicle's plate, so the portal refuses it as a
        // duplicate at this address.
        type(R.id.v_license_input, "4xyz987");
        menu(R.id.menu_save);

        waitFor(() -> field(R.id.v_year_input).getError() != null);
        assertEquals("Required", field(R.id.v_make_input).getError().toString());
        assertTrue(field(R.id.v_year_input).getError().toString().startsWith("Enter a year from 1900"));
        assertEquals("This licence is already registered at this address", field(R.id.v_license_input).getError().toString());
        // The untouched model field has no error, so errors land only on the fields that failed.
        assertNull(field(R.id.v_model_input).getError());
        assertTrue(top() instanceof VehicleFragment);
        // A refused save leaves the form on top and the portal's first vehicle unchanged.
        assertEquals("Toyota", portal.household.vehicles().get(0).get("v_make"));
    }

    @Test
    public void aGeneralRefusalShowsAboveTheForm() {
        RecyclerView list = openVehicles();
        openRow(list, 0);
        waitForTop(VehicleFragment.class);
        waitFor(() -> field(R.id.v_make_input).getText().length() > 0);
        // The vehicle was removed elsewhere in the meantime.
        portal.household.vehicles().remove(0);
        // Confirming the delete now sends an id the portal no longer holds.
        menu(R.id.menu_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        TextView main_error = top().getView().findViewById(R.id.main_error);
        waitFor(() -> main_error.getVisibility() == View.VISIBLE);
        // A refusal tied to no field is shown in main_error above the form, and the form stays
        // open.
        assertEquals("The vehicle was not found", main_error.getText().toString());
        assertTrue(top() instanceof VehicleFragment);
    }

    @Test
    public void withoutPermission600TheScreensAreReadOnly() {
        // Integer.valueOf makes the call remove the value 600; with a plain int, a List's remove
        // would treat 600 as an index.
        portal.granted_perms.remove(Integer.valueOf(600));
        RecyclerView list = openVehicles();
        TextView note = top().getView().findViewById(R.id.perm_note);
        assertEquals(View.VISIBLE, note.getVisibility());
        assertEquals(activity.getString(R.string.vehicle_no_permission), note.getText().toString());
        // Without the permission there is no add item, and the note explains why.
        assertNull(activity.findViewById(R.id.menu_add_vehicle));

        openRow(list, 0);
        waitForTop(VehicleFragment.class);
        waitFor(() -> field(R.id.v_make_input).getText().toString().equals("Toyota"));
        assertEquals(View.VISIBLE, top().getView().findViewById(R.id.perm_note).getVisibility());
        // In read-only mode the text fields are not focusable, the spinner is disabled, and there
        // are no save or delete items.
        assertFalse(field(R.id.v_make_input).isFocusable());
        assertFalse(top().getView().findViewById(R.id.v_state_input).isEnabled());
        assertNull(activity.findViewById(R.id.menu_save));
        assertNull(activity.findViewById(R.id.menu_delete));
    }

    @Test
    public void aFailedListLeavesTheScreen() {
        // Every "vehicles" request now fails with this message, so the list never loads.
        portal.on("vehicles", call -> PortalServer.fail("The vehicles are not available now"));
        loggedIn();
        openDrawerItem(R.id.nav_vehicles);
        // The failure appears as a dialog rather than inline on the list.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The vehicles are not available now", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Dismissing the dialog with the positive button leaves Vehicles for the home screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForTop(HomeFragment.class);
    }
}

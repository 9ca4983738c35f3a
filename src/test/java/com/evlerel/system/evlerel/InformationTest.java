/*
 * Tests the Information list and its entry form by driving InformationFragment and InfoFragment
 * through the helpers of ListScreenTestBase. openInformation logs in and waits for a filled list,
 * and openEntry taps a row and waits until the form holds the entry's value. afterReload waits for
 * the list to return with a given item count after a save or delete. Each test then compares the
 * rows shown, the menu state, and the records the portal holds for contact "1". The tall screen
 * qualifier lets every row be laid out at once, because rows and row read only the RecyclerView's
 * current children.
 */
package com.evlerel.system.evlerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** Information: the list by type, adding, editing, deleting, a field error and permission 400. */
@Config(qualifiers = "w360dp-h1600dp")
public class InformationTest extends ListScreenTestBase {

    /**
     * The method returns only after the adapter has at least one item, so rows read afterwards
     * come from the portal's reply and not from an empty list.
     */
    private RecyclerView openInformation() {
        loggedIn();
        openDrawerItem(R.id.nav_information);
        waitForTop(InformationFragment.class);
        RecyclerView list = recycler(R.id.recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        return list;
    }

    /**
     * Headers and entries share one list, and each row shows just one of these two ids. So each
     * row yields one string: the type name for a header, or the value for an entry.
     */
    private List<String> shown(RecyclerView list) {
        return rows(list, R.id.section_header, R.id.inf_value);
    }

    /**
     * The form fills its input after it opens, so waiting for non-empty text means callers see the
     * loaded entry.
     */
    private InfoFragment openEntry(RecyclerView list, String value) {
        tap(row(list, R.id.inf_value, value));
        InfoFragment form = waitForTop(InfoFragment.class);
        EditText input = form.getView().findViewById(R.id.inf_value_input);
        waitFor(() -> input.getText().length() > 0);
        return form;
    }

    /**
     * item_count counts headers and entries together. At start there are 8, four types with one
     * entry each; 9 after an add; 7 after deleting the only Notes entry, whose header stays.
     */
    private List<String> afterReload(RecyclerView list, int item_count) {
        waitForTop(InformationFragment.class);
        waitFor(() -> list.getAdapter().getItemCount() == item_count);
        return shown(list);
    }

    @Test
    public void informationIsListedByType() {
        RecyclerView list = openInformation();
        assertEquals("Information", activity.getTitle().toString());
        assertEquals(Arrays.asList("Health", "Allergic to penicillin", "Pets", "Dog: Rex, golden retriever",
            "Emergency", "Call Charles Babbage at 415 555 0100", "Notes", "Leave parcels at the side door"), shown(list));
        // With permission, each type header shows its add button, and the permission note is
        // hidden.
        assertEquals(View.VISIBLE, row(list, R.id.section_header, "Pets").findViewById(R.id.inf_add_new).getVisibility());
        assertEquals(View.GONE, top().getView().findViewById(R.id.perm_note).getVisibility());

        // A tap while a change of the list is pending has no position and is ignored.
        View entry = row(list, R.id.inf_value, "Allergic to penicillin");
        // notifyDataSetChanged without a layout pass leaves the holder's adapter position unknown.
        // tap clicks before it settles, so the click arrives while the position is unknown.
        list.getAdapter().notifyDataSetChanged();
        tap(entry);
        assertTrue(top() instanceof InformationFragment);
    }

    @Test
    public void anEntryIsAddedUnderItsType() throws Exception {
        RecyclerView list = openInformation();
        // The add button sits on the Pets header, so the new form is titled with that type. Delete
        // is hidden because nothing is saved yet.
        tap(row(list, R.id.section_header, "Pets").findViewById(R.id.inf_add_new));
        waitForTop(InfoFragment.class);
        assertEquals("Pets", activity.getTitle().toString());
        assertFalse(menuItem(R.id.menu_delete).isVisible());
        edit(R.id.inf_value_input, "Cat: Tibbles");
        assertTrue(tapMenuItem(R.id.menu_save));
        // 8 rows plus the new one make 9. The new entry lands directly after the existing Pets
        // entry, at the end of its type's group.
        List<String> rows = afterReload(list, 9);
        assertEquals(rows.indexOf("Dog: Rex, golden retriever") + 1, rows.indexOf("Cat: Tibbles"));
        // The add call carries type code "P" for the Pets section. Contact "1" goes from four
        // entries to five.
        assertEquals("P", portal.last("add_info").get("inf_type"));
        assertEquals(5, portal.contacts.informationOf("1").size());
        assertEquals(activity.getString(R.string.banner_record_added),
            ((TextView) activity.findViewById(R.id.notification_banner)).getText().toString());
    }

    @Test
    public void anEntryIsEditedAndTheListShowsTheChange() throws Exception {
        RecyclerView list = openInformation();
        openEntry(list, "Allergic to penicillin");
        assertEquals("Health", activity.getTitle().toString());
        // Save stays disabled until the form counts an edit, which edit waits for.
        assertFalse(menuItem(R.id.menu_save).isEnabled());
        edit(R.id.inf_value_input, "Allergic to penicillin and peanuts");
        assertTrue(tapMenuItem(R.id.menu_save));
        // Index 1 is the entry under the first header, Health.
        assertEquals("Allergic to penicillin and peanuts", afterReload(list, 8).get(1));
        assertEquals("1", portal.last("edit_info").get("inf_id"));
        assertEquals("Allergic to penicillin and peanuts", portal.contacts.informationOf("1").get(0).getString("inf_value"));
    }

    @Test
    public void anEntryIsDeletedAfterConfirming() {
        RecyclerView list = openInformation();
        openEntry(list, "Leave parcels at the side door");
        assertTrue(tapMenuItem(R.id.menu_delete));
        assertEquals(activity.getString(R.string.confirm_delete_info_msg), dialogMessage());
        // Here the dialog's negative button carries out the delete. The Notes entry goes but its
        // header stays (8 - 1 = 7 rows), and contact "1" keeps three entries.
        tapDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("Health", "Allergic to penicillin", "Pets", "Dog: Rex, golden retriever",
            "Emergency", "Call Charles Babbage at 415 555 0100", "Notes"), afterReload(list, 7));
        assertEquals(3, portal.contacts.informationOf("1").size());
    }

    @Test
    public void anEmptyValueShowsTheStandInsErrorOnTheField() {
        RecyclerView list = openInformation();
        openEntry(list, "Dog: Rex, golden retriever");
        // A single space is sent as the value. The portal's error is shown on the field, the form
        // stays open, and the stored second entry keeps its old text.
        edit(R.id.inf_value_input, " ");
        assertTrue(tapMenuItem(R.id.menu_save));
        EditText input = top().getView().findViewById(R.id.inf_value_input);
        waitFor(() -> input.getError() != null);
        assertEquals("Enter the information", input.getError().toString());
        assertTrue(top() instanceof InfoFragment);
        assertEquals("Dog: Rex, golden retriever", portal.contacts.informationOf("1").get(1).optString("inf_value"));
    }

    @Test
    public void withoutPermission400TheInformationCanOnlyBeRead() {
        // Permission 400 is removed before login. The list then shows the note and hides the add
        // buttons, and the form makes its input unfocusable and hides or disables both Save and
        // Delete, for which tapMenuItem returns false.
        portal.granted_perms.remove(Integer.valueOf(400));
        RecyclerView list = openInformation();
        TextView perm_note = top().getView().findViewById(R.id.perm_note);
        assertEquals(View.VISIBLE, perm_note.getVisibility());
        assertEquals(activity.getString(R.string.info_no_permission), perm_note.getText().toString());
        assertEquals(View.GONE, row(list, R.id.section_header, "Health").findViewById(R.id.inf_add_new).getVisibility());

        openEntry(list, "Allergic to penicillin");
        assertEquals(View.VISIBLE, top().getView().findViewById(R.id.perm_note).getVisibility());
        assertFalse(top().getView().findViewById(R.id.inf_value_input).isFocusable());
        assertFalse(tapMenuItem(R.id.menu_save));
        assertFalse(tapMenuItem(R.id.menu_delete));
    }
}

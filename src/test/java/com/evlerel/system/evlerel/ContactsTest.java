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

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import portal.Contacts;
import portal.PortalServer;

/** Contacts: the list by type, adding, editing, deleting, making primary, errors and permission 300. */
@Config(qualifiers = "w360dp-h1600dp")
public class ContactsTest extends ListScreenTestBase {

    private RecyclerView openContacts() {
        loggedIn();
        openDrawerItem(R.id.nav_contacts);
        waitForTop(ContactsFragment.class);
        RecyclerView list = recycler(R.id.recycler_view);
        // A non-empty adapter means the contacts reply has been handled; assertions made earlier
        // would see an empty list.
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        return list;
    }

    private List<String> shown(RecyclerView list) {
        return rows(list, R.id.section_header, R.id.con_value, R.id.con_desc);
    }

    /**
     * Opens the row with this displayed value and waits until the form's value field is filled,
     * since the form loads its contact after it is shown; reading fields any earlier would find
     * them empty.
     */
    private ContactFragment openContact(RecyclerView list, String value) {
        tap(row(list, R.id.con_value, value));
        ContactFragment form = waitForTop(ContactFragment.class);
        EditText input = form.getView().findViewById(R.id.con_value_input);
        waitFor(() -> input.getText().length() > 0);
        return form;
    }

    /**
     * item_count counts header rows as well as contacts: the starting list is seven items, three
     * headers and four contacts, and deleting the only email leaves six because the Email header
     * stays.
     */
    private List<String> afterReload(RecyclerView list, int item_count) {
        waitForTop(ContactsFragment.class);
        waitFor(() -> list.getAdapter().getItemCount() == item_count);
        return shown(list);
    }

    private JSONObject stored(int con_id) throws Exception {
        for (JSONObject contact : portal.contacts.contactsOf("1")) {
            if (contact.getInt("con_id") == con_id) return contact;
        }
        return null;
    }

    @Test
    public void contactsAreListedByTypeWithThePrimaryMarked() throws Exception {
        // A contact of a type this screen has no section for is left out.
        portal.contacts.contactsOf("1").add(Contacts.contact(9, "S", "5105550177", "Spare line", 0));
        RecyclerView list = openContacts();
        assertEquals("Contacts", activity.getTitle().toString());
        assertEquals(Arrays.asList("Phone", "(510) 555-0143 | Home", "Mobile", "(415) 555-0199 | Cell",
            "(415) 555-0123 | Work cell", "Email", "ada@example.com | Personal"), shown(list));
        // The Cell number is the primary contact, con_id 2, and only its row shows the marker.
        assertEquals(View.VISIBLE, row(list, R.id.con_value, "(415) 555-0199").findViewById(R.id.con_primary).getVisibility());
        assertEquals(View.GONE, row(list, R.id.con_value, "(415) 555-0123").findViewById(R.id.con_primary).getVisibility());
        assertEquals(View.VISIBLE, row(list, R.id.section_header, "Email").findViewById(R.id.con_add_new).getVisibility());
        // With permission 300 granted the read-only note stays hidden.
        assertEquals(View.GONE, top().getView().findViewById(R.id.perm_note).getVisibility());
    }

    @Test
    public void aPhoneAMobileAndAnEmailAreAddedToTheirGroups() {
        RecyclerView list = openContacts();
        // Columns: section header, text typed into the value field, description, expected row, and
        // the value the add_contact call must carry; "(415) 555-0122" is sent as 4155550122, while
        // the email address is sent as typed.
        String[][] added = {
            {"Phone", "5105550111", "Office", "(510) 555-0111 | Office", "5105550111"},
            {"Mobile", "(415) 555-0122", "Spare", "(415) 555-0122 | Spare", "4155550122"},
            {"Email", "ada@work.example", "Work", "ada@work.example | Work", "ada@work.example"},
        };
        // Seven starting items; each save adds one row, so the reload waits for eight, nine, then
        // ten.
        int items = 7;
        for (String[] contact : added) {
            tap(row(list, R.id.section_header, contact[0]).findViewById(R.id.con_add_new));
            waitForTop(ContactFragment.class);
            assertEquals(contact[0], activity.getTitle().toString());
            edit(R.id.con_value_input, contact[1]);
            type(R.id.con_desc_input, contact[2]);
            assertTrue(tapMenuItem(R.id.menu_save));
            List<String> rows = afterReload(list, ++items);
            int header = rows.indexOf(contact[0]);
            // The new row must come after its own header; the message prints the rows when it does
            // not.
            assertTrue(rows.toString(), rows.indexOf(contact[3]) > header);
            assertEquals(contact[4], portal.last("add_contact").get("con_value"));
        }
        assertEquals(Arrays.asList("Phone", "(510) 555-0143 | Home", "(510) 555-0111 | Office", "Mobile", "(415) 555-0199 | Cell",
            "(415) 555-0123 | Work cell", "(415) 555-0122 | Spare", "Email", "ada@example.com | Personal", "ada@work.example | Work"), shown(list));
        // The four stored contacts plus the three added.
        assertEquals(7, portal.contacts.contactsOf("1").size());
    }

    @Test
    public void editingAContactSavesItAndTheListShowsTheChange() throws Exception {
        RecyclerView list = openContacts();
        openContact(list, "(415) 555-0123");
        assertEquals("Mobile", activity.getTitle().toString());
        assertEquals("Work cell", ((EditText) top().getView().findViewById(R.id.con_desc_input)).getText().toString());
        // Save stays disabled on a freshly loaded form until a field changes.
        assertFalse(menuItem(R.id.menu_save).isEnabled());
        edit(R.id.con_value_input, "4155550124");
        type(R.id.con_desc_input, "Office cell");
        assertTrue(tapMenuItem(R.id.menu_save));
        assertTrue(afterReload(list, 7).contains("(415) 555-0124 | Office cell"));
        // The edited "Work cell" contact is con_id 3, sent as a string.
        assertEquals("3", portal.last("edit_contact").get("con_id"));
        assertEquals("4155550124", stored(3).getString("con_value"));
        assertEquals(activity.getString(R.string.banner_changes_saved),
            ((TextView) activity.findViewById(R.id.notification_banner)).getText().toString());
    }

    @Test
    public void deletingAContactAfterConfirmingRemovesItFromTheList() throws Exception {
        RecyclerView list = openContacts();
        openContact(list, "ada@example.com");
        assertTrue(tapMenuItem(R.id.menu_delete));
        assertEquals(activity.getString(R.string.confirm_delete_contact_msg), dialogMessage());
        // On this confirmation dialog the negative button is the one that goes ahead with the
        // delete.
        tapDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("Phone", "(510) 555-0143 | Home", "Mobile", "(415) 555-0199 | Cell",
            "(415) 555-0123 | Work cell", "Email"), afterReload(list, 6));
        // con_id 4 is the deleted email contact.
        assertEquals(null, stored(4));
    }

    @Test
    public void makingAContactPrimaryMovesTheMarker() throws Exception {
        RecyclerView list = openContacts();
        openContact(list, "(510) 555-0143");
        TextView hint = top().getView().findViewById(R.id.primary_hint);
        assertEquals(activity.getString(R.string.contact_set_primary_hint), hint.getText().toString());
        assertTrue(tapMenuItem(R.id.menu_set_primary));
        // The negative button again confirms, here making this contact primary.
        tapDialogButton(AlertDialog.BUTTON_NEGATIVE);
        afterReload(list, 7);
        // The item count can match before the rebound rows show the moved marker, so the marker
        // itself is waited for.
        waitFor(() -> row(list, R.id.con_value, "(510) 555-0143").findViewById(R.id.con_primary).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, row(list, R.id.con_value, "(415) 555-0199").findViewById(R.id.con_primary).getVisibility());
        // con_id 1 is the Home phone, now primary; con_id 2, the former primary, is cleared.
        assertEquals(1, stored(1).getInt("con_primary"));
        assertEquals(0, stored(2).getInt("con_primary"));

        openContact(list, "(510) 555-0143");
        assertEquals(activity.getString(R.string.contact_is_primary_hint), ((TextView) top().getView().findViewById(R.id.primary_hint)).getText().toString());
        // On the primary contact the hint changes and the set-primary item is hidden.
        assertFalse(menuItem(R.id.menu_set_primary).isVisible());
    }

    @Test
    public void badValuesShowTheStandInsErrorsOnTheirFields() {
        RecyclerView list = openContacts();
        tap(row(list, R.id.section_header, "Email").findViewById(R.id.con_add_new));
        waitForTop(ContactFragment.class);
        // An address without an @ and an empty description are both rejected, each error set on
        // its own field.
        edit(R.id.con_value_input, "not an address");
        assertTrue(tapMenuItem(R.id.menu_save));
        EditText value = top().getView().findViewById(R.id.con_value_input);
        EditText desc = top().getView().findViewById(R.id.con_desc_input);
        waitFor(() -> value.getError() != null);
        assertEquals("Enter a valid email address", value.getError().toString());
        assertEquals("Enter a description", desc.getError().toString());
        assertTrue(top() instanceof ContactFragment);

        // Second round: an empty value gives a different message, and a filled description clears
        // its error.
        type(R.id.con_value_input, "");
        type(R.id.con_desc_input, "Home");
        assertTrue(tapMenuItem(R.id.menu_save));
        waitFor(() -> value.getError() != null);
        assertEquals("Enter an email address", value.getError().toString());
        assertEquals(null, desc.getError());
        assertEquals(4, portal.contacts.contactsOf("1").size());
    }

    @Test
    public void aRefusedDeleteIsShownAndTheFormStays() {
        RecyclerView list = openContacts();
        openContact(list, "(415) 555-0199");
        assertTrue(tapMenuItem(R.id.menu_delete));
        tapDialogButton(AlertDialog.BUTTON_NEGATIVE);
        TextView main_error = top().getView().findViewById(R.id.main_error);
        waitFor(() -> main_error.getVisibility() == View.VISIBLE);
        assertEquals("The primary contact cannot be deleted", main_error.getText().toString());
        assertTrue(top() instanceof ContactFragment);
        assertEquals(4, portal.contacts.contactsOf("1").size());
    }

    @Test
    public void aFailedListShowsTheMessageAndOkLeavesTheScreen() {
        portal.on("contacts", call -> PortalServer.fail("Contacts are not available"));
        loggedIn();
        openDrawerItem(R.id.nav_contacts);
        assertEquals("Contacts are not available", dialogMessage());
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitForTop(HomeFragment.class);
    }

    @Test
    public void withoutPermission300TheContactsCanOnlyBeRead() {
        // Without permission 300 both the list and the form turn read-only.
        portal.granted_perms.remove(Integer.valueOf(300));
        RecyclerView list = openContacts();
        TextView perm_note = top().getView().findViewById(R.id.perm_note);
        assertEquals(View.VISIBLE, perm_note.getVisibility());
        assertEquals(activity.getString(R.string.contact_no_permission), perm_note.getText().toString());
        // With no permission the headers' add buttons are hidden.
        assertEquals(View.GONE, row(list, R.id.section_header, "Phone").findViewById(R.id.con_add_new).getVisibility());

        openContact(list, "(510) 555-0143");
        assertEquals(View.VISIBLE, top().getView().findViewById(R.id.perm_note).getVisibility());
        // The fields cannot take focus, so they cannot be edited.
        assertFalse(top().getView().findViewById(R.id.con_value_input).isFocusable());
        assertFalse(top().getView().findViewById(R.id.con_desc_input).isFocusable());
        // Not the primary contact, and the user cannot make it so: no hint.
        assertEquals(View.GONE, top().getView().findViewById(R.id.primary_hint).getVisibility());
        // All three menu taps report false, so none of the actions can be used.
        assertFalse(tapMenuItem(R.id.menu_save));
        assertFalse(tapMenuItem(R.id.menu_delete));
        assertFalse(tapMenuItem(R.id.menu_set_primary));
    }
}

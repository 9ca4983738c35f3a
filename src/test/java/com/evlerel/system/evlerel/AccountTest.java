/*
 * Exercises the account screen and its edit sections end to end against the portal server. Results
 * are read both from the screen and from the portal's stored record and account. A typical test
 * opens a section and waits out formReady so edits count. It then types, saves through the action
 * bar, and checks either a field's error or the return to the account. Photo tests feed a picked
 * file through the Gallery provider and compare centre pixel colours, which NATIVE graphics mode
 * lets decoded bitmaps carry.
 */
package com.evlerel.system.evlerel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.switchmaterial.SwitchMaterial;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import portal.Session;

/** Account and its edit sections, against the portal stand-in. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest extends AppTestBase {

    /** The gallery's side of a pick: a media row whose DATA column holds the picked file's path. */
    public static class Gallery extends ContentProvider {
        /**
         * Shared by every query and kept between picks, so each pick sets it first. When null, the
         * row's DATA value is null.
         */
        static String path;

        @Override
        public boolean onCreate() {
            // Returning true reports the provider ready. Robolectric.setupContentProvider creates
            // it under the authority the test's URIs use.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores the URI and projection, so both images/1 and images/2 return this one row.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The app only reads picks, so the write methods change nothing and return null or
            // zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** An item of the action bar's menu, once the screen has put it there. */
    static MenuItem actionItem(Activity activity, int id) {
        // Takes the first Toolbar in the window, or null before one exists. findItem returns null
        // until the screen has added the item, which openSection waits on.
        Toolbar bar = find(activity.getWindow().getDecorView(), Toolbar.class);
        return bar == null ? null : bar.getMenu().findItem(id);
    }

    /** Taps an action bar item as a user would; a disabled item does nothing. */
    static void tapAction(Activity activity, int id) {
        find(activity.getWindow().getDecorView(), Toolbar.class).getMenu().performIdentifierAction(id, 0);
        // Runs what the tap posted to the main thread, so its result is visible when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends View> T find(View view, Class<T> type) {
        // Depth-first, parent before children. It returns the first match, including the starting
        // view itself, or null when none matches.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The form counts edits only after FormWatcher's one-second start. */
    static void formReady() {
        try {
            // A real sleep with a 200 ms margin over the one-second start; the looper is then
            // idled so work due by then runs.
            Thread.sleep(1200);
        } catch (InterruptedException e) {
            // Rethrown unchecked so callers need no throws clause.
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AccountFragment openAccount() {
        loggedIn();
        openDrawerItem(R.id.nav_account);
        return waitForTop(AccountFragment.class);
    }

    private AccountEditFragment openSection(int button) {
        click(button);
        AccountEditFragment edit = waitForTop(AccountEditFragment.class);
        // The save item appears only after the section has built the action bar menu.
        waitFor(() -> actionItem(activity, R.id.menu_save) != null);
        return edit;
    }

    private void save() {
        // Checking enabled first makes a test fail here when the form saw no edit, instead of the
        // tap silently doing nothing.
        assertTrue(actionItem(activity, R.id.menu_save).isEnabled());
        tapAction(activity, R.id.menu_save);
    }

    private String text(int id) {
        return ((TextView) top().getView().findViewById(id)).getText().toString();
    }

    private void waitForError(int id, String error) {
        EditText field = top().getView().findViewById(id);
        // An error may appear only after the save's round trip, so this waits for one before
        // comparing.
        waitFor(() -> field.getError() != null);
        assertEquals(error, field.getError().toString());
    }

    private static int centreColour(ImageView view) {
        Drawable drawable = view.getDrawable();
        // 0 while no bitmap is shown, which never equals the colours the tests wait for.
        if (!(drawable instanceof BitmapDrawable)) return 0;
        android.graphics.Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // Reads the middle pixel and drops alpha: an opaque 0xFF1565C0 gives 0x1565C0, and for a
        // 40-pixel square the pixel read is (20, 20).
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0xFFFFFF;
    }

    @Test
    public void accountShowsTheRecordAndEachRowOpensItsSection() {
        openAccount();
        assertEquals("Account", activity.getTitle().toString());
        assertEquals("12 Cedar Lane", text(R.id.account_address));
        assertEquals("Ada Lovelace", text(R.id.account_name));
        assertEquals("ada", text(R.id.account_username));
        assertEquals("Yes", text(R.id.account_directory_listing));

        // Each row holds the account row to tap, the section view that must become visible, and
        // the title it must set.
        int[][] rows = {
            {R.id.account_username, R.id.section_username, R.string.edit_account_title_username},
            {R.id.account_password, R.id.section_password, R.string.edit_account_title_password},
            {R.id.account_call_in, R.id.section_call_in, R.string.edit_account_title_call_in},
            {R.id.account_call_restrictions, R.id.section_call_restrictions, R.string.edit_account_title_call_restrictions},
            {R.id.account_directory_listing, R.id.section_directory, R.string.edit_account_title_directory},
            {R.id.account_my_photo, R.id.section_my_photo, R.string.edit_account_title_my_photo},
        };
        for (int[] row : rows) {
            openSection(row[0]);
            assertEquals(View.VISIBLE, top().getView().findViewById(row[1]).getVisibility());
            assertEquals(activity.getString(row[2]), activity.getTitle().toString());
            // A freshly opened section has nothing changed, so save starts disabled.
            assertFalse(actionItem(activity, R.id.menu_save).isEnabled());
            // Back returns to the account and restores its title, which is checked before the next
            // row.
            activity.onBackPressed();
            waitForTop(AccountFragment.class);
            assertEquals("Account", activity.getTitle().toString());
        }
    }

    @Test
    public void changedUsernameIsSavedAndShownOnTheAccount() {
        openAccount();
        openSection(R.id.account_username);
        // Tapped before formReady and without edits, so the item is disabled and no
        // change_username call reaches the portal.
        tapAction(activity, R.id.menu_save);
        assertNull(portal.last("change_username"));

        formReady();
        type(R.id.new_username_input, "ada.l");
        save();
        waitForTop(AccountFragment.class);
        // Checked both in the portal's record and on the account screen, which shows the saved
        // value after returning.
        assertEquals("ada.l", portal.record.get("r_username"));
        assertEquals("ada.l", text(R.id.account_username));
        assertEquals("Changes saved", ((TextView) activity.findViewById(R.id.notification_banner)).getText().toString());
    }

    @Test
    public void aRefusedUsernameShowsTheReasonOnItsField() {
        openAccount();
        openSection(R.id.account_username);
        formReady();
        type(R.id.new_username_input, "a b");
        save();
        // The refusal stays on the edit screen as a field error, and the portal keeps the old
        // username.
        waitForError(R.id.new_username_input, "Use only letters, digits, dots and underscores");
        assertEquals("ada", portal.record.get("r_username"));
        assertTrue(top() instanceof AccountEditFragment);
    }

    @Test
    public void passwordChangeChecksTheCurrentOneAndTheConfirmation() {
        openAccount();
        openSection(R.id.account_password);
        formReady();
        type(R.id.current_password_input, "guess");
        type(R.id.new_password_input, "secret-99");
        type(R.id.confirm_new_password_input, "secret-99");
        // The new pair matches, so this save fails on the wrong current password alone.
        save();
        waitForError(R.id.current_password_input, "The current password is wrong");

        type(R.id.current_password_input, "gate-4321");
        // Now the current one is right but the confirmation differs; the stored password must
        // still be unchanged afterwards.
        type(R.id.confirm_new_password_input, "secret-98");
        save();
        waitForError(R.id.confirm_new_password_input, "The passwords do not match");
        assertEquals("gate-4321", portal.password);

        type(R.id.confirm_new_password_input, "secret-99");
        save();
        waitForTop(AccountFragment.class);
        assertEquals("secret-99", portal.password);
        // The sent form carries the current password and the confirmation under these names.
        Map<String, String> sent = portal.last("change_password");
        assertEquals("gate-4321", sent.get("current_password"));
        assertEquals("secret-99", sent.get("confirm_new_password"));
    }

    @Test
    public void myPhotoShowsTheStoredOneAndUploadsAPickedImage() throws Exception {
        // Granted up front so Browse goes straight to the gallery instead of asking.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        openAccount();
        openSection(R.id.account_my_photo);
        ImageView photo = top().getView().findViewById(R.id.my_photo_image_view);
        // Waits for the stored photo to load, whose centre is this blue.
        waitFor(() -> centreColour(photo) == 0x1565C0);

        File picked = new File(app.getFilesDir(), "picked.png");
        // A 40 by 40 square of one colour, encoded as PNG and written to app storage so the
        // provider can point at it.
        byte[] bytes = Session.png(Session.square(40, 0xC62828));
        Files.write(picked.toPath(), bytes);
        // Registers Gallery under the authority that the result URIs below use.
        Robolectric.setupContentProvider(Gallery.class, "media.gallery");

        // A pick whose media row has no file path gives nothing to upload: it changes nothing.
        Gallery.path = null;
        click(R.id.browse_photos_btn);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // Hands the result straight to the activity, as if the gallery had returned this URI.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media.gallery/images/2")));
        shadowOf(Looper.getMainLooper()).idle();
        // The hint stays hidden and save stays disabled, because a pick without a file path leaves
        // the form unchanged.
        assertEquals(View.GONE, top().getView().findViewById(R.id.my_photo_hint).getVisibility());
        assertFalse(actionItem(activity, R.id.menu_save).isEnabled());

        Gallery.path = picked.getAbsolutePath();
        click(R.id.browse_photos_btn);
        pick = shadowOf(activity).getNextStartedActivityForResult();
        // Browse opens a chooser wrapping an image pick.
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        Intent inner = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, inner.getAction());
        assertEquals("image/*", inner.getType());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media.gallery/images/1")));
        // The picked file is shown before saving, and the hint appears.
        waitFor(() -> centreColour(photo) == 0xC62828);
        assertEquals(View.VISIBLE, top().getView().findViewById(R.id.my_photo_hint).getVisibility());

        String before = portal.account.photo;
        save();
        waitForTop(AccountFragment.class);
        // Saving uploads under a new name, and the stored bytes must match the written file byte
        // for byte.
        assertNotEquals(before, portal.account.photo);
        assertArrayEquals(bytes, portal.images.get("photos/7/" + portal.account.photo));

        openSection(R.id.account_my_photo);
        ImageView shown = top().getView().findViewById(R.id.my_photo_image_view);
        // Reopening loads the saved photo from the portal, now the red one.
        waitFor(() -> centreColour(shown) == 0xC62828);
    }

    @Test
    public void withoutStoragePermissionBrowseAsksForItAndOpensNoGallery() {
        openAccount();
        openSection(R.id.account_my_photo);
        click(R.id.browse_photos_btn);
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        // The permission request starts an activity for result under code 500, and no gallery pick
        // follows it.
        assertEquals(500, asked.requestCode);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
            shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Declined once: the next Browse explains why first, and its OK asks again.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent());
        // From now on the system reports that a rationale should be shown, as it does after a
        // refusal.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        click(R.id.browse_photos_btn);
        // This time no request starts; an explanation dialog comes first.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.storage_permission_not_granted_msg), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Its OK button asks for the permission again, with the same code.
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void directoryListingAndContactAreSavedAndShownOnTheAccount() {
        openAccount();
        openSection(R.id.account_directory_listing);
        SwitchMaterial listed = top().getView().findViewById(R.id.directory_list_input);
        assertTrue(listed.isChecked());
        formReady();
        // Six digits, below the 7 to 15 allowed.
        type(R.id.directory_contact_input, "555123");
        save();
        waitForError(R.id.directory_contact_input, "Enter a contact number of 7 to 15 digits");

        // Cleared first so the new digits replace the rejected ones.
        type(R.id.directory_contact_input, "");
        type(R.id.directory_contact_input, "5550001111");
        // The field shows the ten digits formatted, while the portal receives and stores the bare
        // digits.
        assertEquals("(555) 000-1111", text(R.id.directory_contact_input));
        listed.setChecked(false);
        save();
        waitForTop(AccountFragment.class);
        // The switch is sent as N and stored as 0, and the account row then reads No.
        assertEquals("N", portal.last("change_directory").get("rd_list"));
        assertEquals("0", portal.record.get("rd_list"));
        assertEquals("5550001111", portal.record.get("rd_contact"));
        assertEquals("No", text(R.id.account_directory_listing));

        openSection(R.id.account_directory_listing);
        assertFalse(((SwitchMaterial) top().getView().findViewById(R.id.directory_list_input)).isChecked());
        assertEquals("(555) 000-1111", text(R.id.directory_contact_input));
    }

    @Test
    public void callInAndCallRestrictionsLoadAndSaveTheirText() {
        openAccount();
        openSection(R.id.account_call_in);
        // Each section loads its text through resident_data; call-in uses key 1.
        waitFor(() -> text(R.id.call_in_input).equals("Call the house phone first, then my mobile."));
        assertEquals("1", portal.last("resident_data").get("rd_key"));
        formReady();
        type(R.id.call_in_input, "Ring twice.");
        save();
        waitForTop(AccountFragment.class);
        assertEquals("Ring twice.", portal.account.resident_data.get("1"));

        openSection(R.id.account_call_restrictions);
        waitFor(() -> text(R.id.call_restrictions_input).equals("No calls after 22:00."));
        formReady();
        // Three hundred x characters, past the 250 limit.
        type(R.id.call_restrictions_input, new String(new char[300]).replace('\0', 'x'));
        save();
        waitForError(R.id.call_restrictions_input, "Keep it under 250 characters");
        type(R.id.call_restrictions_input, "No calls on Sundays.");
        save();
        waitForTop(AccountFragment.class);
        // Call restrictions save under key 2 and leave key 1's text as it was.
        assertEquals("2", portal.last("edit_resident_data").get("rd_key"));
        assertEquals("No calls on Sundays.", portal.account.resident_data.get("2"));
        assertEquals("Ring twice.", portal.account.resident_data.get("1"));
    }

    @Test
    public void aSectionThatCannotLoadShowsTheReasonAndGoesBack() {
        // With key 2 gone, the section's load is refused and the portal's message comes back in an
        // alert.
        portal.account.resident_data.remove("2");
        openAccount();
        openSection(R.id.account_call_restrictions);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Unknown resident data", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Confirming the alert leaves the section for the account.
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitForTop(AccountFragment.class);
    }
}

/*
 * Robolectric tests of the settings screen: four spinners loaded by get_settings, a save action
 * that stays disabled until a spinner changes, per-field refusals from save_settings, a load
 * refusal that leads back home, and replies that arrive after the user has left. The portal's
 * account settings are both the values loaded and where a save lands, so tests read them back
 * after saving.
 */
package com.evlerel.system.evlerel;

import static com.evlerel.system.evlerel.AccountTest.actionItem;
import static com.evlerel.system.evlerel.AccountTest.formReady;
import static com.evlerel.system.evlerel.AccountTest.tapAction;
import static com.evlerel.system.evlerel.SessionTest.held;
import static com.evlerel.system.evlerel.SessionTest.release;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen, against the portal stand-in. */
public class SettingsTest extends AppTestBase {

    /**
     * Looked up on the current top fragment at each call, so it finds the spinners of a reopened
     * screen too.
     */
    private Spinner spinner(int id) {
        return top().getView().findViewById(id);
    }

    /**
     * Waits for the get_settings request, for the form to become visible and for the save item to
     * exist in the action bar, so callers can tap it right away.
     */
    private SettingsFragment openSettings() {
        loggedIn();
        openDrawerItem(R.id.nav_settings);
        SettingsFragment settings = waitForTop(SettingsFragment.class);
        waitFor(() -> portal.last("get_settings") != null && top().getView().findViewById(R.id.form_layout).getVisibility() == View.VISIBLE);
        waitFor(() -> actionItem(activity, R.id.menu_save) != null);
        return settings;
    }

    @Test
    public void settingsLoadAndChangedOnesAreSavedAndLoadBack() {
        openSettings();
        assertEquals("Settings", activity.getTitle().toString());
        // Positions 0, 1, 2 and 1 reflect the four values the portal holds before any save.
        assertEquals(0, spinner(R.id.r_setting_1).getSelectedItemPosition());
        assertEquals(1, spinner(R.id.r_setting_2).getSelectedItemPosition());
        assertEquals(2, spinner(R.id.r_setting_3).getSelectedItemPosition());
        assertEquals(1, spinner(R.id.r_setting_4).getSelectedItemPosition());
        assertEquals("The primary resident", spinner(R.id.r_setting_2).getSelectedItem().toString());
        // Nothing has changed yet, so saving is disabled.
        assertFalse(actionItem(activity, R.id.menu_save).isEnabled());

        formReady();
        spinner(R.id.r_setting_2).setSelection(0);
        spinner(R.id.r_setting_4).setSelection(0);
        waitFor(() -> actionItem(activity, R.id.menu_save).isEnabled());
        tapAction(activity, R.id.menu_save);
        waitForTop(HomeFragment.class);
        // Position 0 of setting 2 is stored as "none" and of setting 4 as "Y"; settings 1 and 3,
        // left alone, keep "Y" and "all".
        assertEquals("none", portal.account.settings.get("2"));
        assertEquals("Y", portal.account.settings.get("4"));
        assertEquals("Y", portal.account.settings.get("1"));
        assertEquals("all", portal.account.settings.get("3"));
        // A successful save goes back home and shows the saved banner.
        assertEquals("Changes saved", ((TextView) activity.findViewById(R.id.notification_banner)).getText().toString());

        openDrawerItem(R.id.nav_settings);
        waitForTop(SettingsFragment.class);
        waitFor(() -> top().getView().findViewById(R.id.form_layout).getVisibility() == View.VISIBLE);
        // Reopening loads the saved values: position 0 for settings 2 and 4, setting 3 still at 2.
        assertEquals(0, spinner(R.id.r_setting_2).getSelectedItemPosition());
        assertEquals(0, spinner(R.id.r_setting_4).getSelectedItemPosition());
        assertEquals(2, spinner(R.id.r_setting_3).getSelectedItemPosition());
    }

    @Test
    public void saveWaitsForAChange() {
        openSettings();
        formReady();
        // With no change, the tap sends no save_settings request.
        tapAction(activity, R.id.menu_save);
        assertNull(portal.last("save_settings"));
    }

    @Test
    public void refusedSettingsShowTheReasonUnderTheirSpinner() {
        // Here msg is an object keyed by field name, and each key's text goes under that field's
        // spinner; the load refusal below sends msg as a plain string.
        portal.on("save_settings", call -> new JSONObject().put("res", false)
            .put("msg", new JSONObject().put("r_setting_3", "Only the primary resident may choose this")));
        openSettings();
        formReady();
        spinner(R.id.r_setting_3).setSelection(1);
        waitFor(() -> actionItem(activity, R.id.menu_save).isEnabled());
        tapAction(activity, R.id.menu_save);
        TextView error = top().getView().findViewById(R.id.r_setting_3_error);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Only the primary resident may choose this", error.getText().toString());
        // The screen stays open, and the portal keeps setting 3 at "all".
        assertTrue(top() instanceof SettingsFragment);
        assertEquals("all", portal.account.settings.get("3"));
    }

    @Test
    public void leavingBeforeASaveOrLoadReplyArrivesKeepsTheAppRunning() throws Exception {
        // The save reply is held until the user has gone to Help.
        CountDownLatch save = held(portal, "save_settings");
        openSettings();
        formReady();
        spinner(R.id.r_setting_4).setSelection(0);
        waitFor(() -> actionItem(activity, R.id.menu_save).isEnabled());
        tapAction(activity, R.id.menu_save);
        openDrawerItem(R.id.nav_help);
        waitForTop(HelpFragment.class);
        release(this, save);

        // The settings load is then held the same way; Help must still be on top after both late
        // failures.
        CountDownLatch load = held(portal, "get_settings");
        openDrawerItem(R.id.nav_settings);
        waitForTop(SettingsFragment.class);
        openDrawerItem(R.id.nav_help);
        waitForTop(HelpFragment.class);
        release(this, load);
        assertTrue(top() instanceof HelpFragment);
    }

    @Test
    public void settingsThatCannotLoadShowTheReasonAndGoBack() {
        portal.on("get_settings", call -> new JSONObject().put("res", false).put("msg", "Settings are not available"));
        loggedIn();
        openDrawerItem(R.id.nav_settings);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Settings are not available", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // OK on the alert leads back home.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForTop(HomeFragment.class);
    }
}

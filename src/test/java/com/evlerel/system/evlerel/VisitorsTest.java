package com.evlerel.system.evlerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** Visitors, events and previous visitors, from the drawer, against the portal stand-in. */
public class VisitorsTest extends AppTestBase {

    // Helpers ------------------------------------------------------------------------------------

    /** The rows' texts of the list on top, once it shows at least `count` rows. */
    private List<String> rows(int list_id, int text_id, int count) {
        RecyclerView list = top().getView().findViewById(list_id);
        List<String> texts = new ArrayList<>();
        waitFor(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 720, 20000);
            texts.clear();
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView text = list.getChildAt(i).findViewById(text_id);
                if (text != null) texts.add(text.getText().toString());
            }
            return texts.size() >= count;
        });
        return texts;
    }

    private void clickRow(int list_id, int text_id, String text) {
        RecyclerView list = top().getView().findViewById(list_id);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = list.getChildAt(i).findViewById(text_id);
            if (row != null && row.getText().toString().equals(text)) {
                assertTrue(list.getChildAt(i).performClick());
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The options menu as the activity and the fragments on top make it. */
    private Menu menu() {
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    private void select(MenuItem item) {
        assertTrue(item.isVisible() && item.isEnabled());
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends View> T view(int id) {
        return top().getView().findViewById(id);
    }

    /**
     * Waits for a form of the given class and its reply, then past the FormWatcher's one second
     * start; returns the form's menu, made before the reply as the activity makes it.
     */
    private Menu openForm(Class<? extends androidx.fragment.app.Fragment> type, int form_id) {
        waitForTop(type);
        Menu menu = menu();
        waitFor(() -> view(form_id).getVisibility() == View.VISIBLE && view(R.id.progress).getVisibility() == View.GONE);
        try {
            Thread.sleep(1200);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return menu;
    }

    private JSONObject stored(List<JSONObject> records, String key, String value) {
        for (JSONObject record : records) {
            if (record.optString(key).equals(value)) return record;
        }
        return null;
    }

    private void confirmDelete() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Visitors ------------------------------------------------------------------------------------

    @Test
    public void temporaryVisitorIsAddedFromASuggestion() throws Exception {
        loggedIn();
        openDrawerItem(R.id.nav_temporary_visitors);
        waitForTop(VisitorsFragment.class);
        assertEquals("Temporary visitors", activity.getTitle().toString());
        assertEquals(List.of("Alan Turing", "Grace Hopper"), rows(R.id.recycler_view, R.id.vi_name, 2));

        select(menu().findItem(R.id.menu_add_visitor));
        Menu menu = openForm(VisitorFragment.class, R.id.form_layout);
        assertEquals(View.VISIBLE, view(R.id.vi_s_d_layout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.vi_one_time).getVisibility());
        assertFalse(menu.findItem(R.id.menu_delete).isVisible());
        AutoCompleteTextView name = view(R.id.vi_name_field);
        name.setText("gr");
        assertTrue(menu.findItem(R.id.menu_save).isEnabled());
        waitFor(() -> name.getAdapter().getCount() == 1);
        assertEquals("gr", portal.last("visitor_suggestions").get("term"));
        TextView suggestion = name.getAdapter().getView(0, null, (LinearLayout) view(R.id.form_layout)).findViewById(R.id.vi_name);
        assertEquals("Grace Hopper", suggestion.getText().toString());
        name.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals("Grace Hopper", name.getText().toString());
        assertEquals("GH-101", ((EditText) view(R.id.vi_plate_input)).getText().toString());
        Switch mobile = top().getView().findViewWithTag("vi_noti_11");
        assertTrue(mobile.isChecked());

        name.setText("Grace Murray");
        ((EditText) view(R.id.vi_notes_input)).setText("Brings the cake");
        ((Switch) top().getView().findViewWithTag("vi_noti_21")).setChecked(true);
        assertTrue(menu.findItem(R.id.menu_save).isEnabled());
        select(menu.findItem(R.id.menu_save));

        waitForTop(VisitorsFragment.class);
        assertEquals(List.of("Alan Turing", "Grace Hopper", "Grace Murray"), rows(R.id.recycler_view, R.id.vi_name, 3));
        JSONObject added = stored(portal.visitors.visitors, "vi_name", "Grace Murray");
        assertEquals(1, added.getInt("vi_type"));
        assertEquals("GH-101", added.getString("vi_plate"));
        assertEquals("Brings the cake", added.getString("vi_notes"));
        assertEquals("[11,21]", added.getJSONArray("vi_notification").toString());
        assertEquals(7, added.getJSONArray("vi_days").length());
    }
}

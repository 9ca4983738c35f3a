package com.evlerel.system.evlerel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/** What the list-and-form screens' tests share: the action bar's menu, the rows shown, dialogs. */
public abstract class ListScreenTestBase extends AppTestBase {

    /** Lets posted frames (menu building, layout) run. */
    protected void settle() {
        // Advances 50 ms of looper time, so posts delayed within that span also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The action bar's item of this id, once the screen's menu is built. */
    protected MenuItem menuItem(int id) {
        Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        // Settling inside the condition advances time on every poll, which lets the menu get
        // built.
        waitFor(() -> {
            settle();
            return bar.getMenu().findItem(id) != null;
        });
        return bar.getMenu().findItem(id);
    }

    /**
     * Taps an action bar item as a user would; false when it is hidden or disabled. (The screens'
     * handlers return false even when they act, so the menu's own result tells nothing.)
     */
    protected boolean tapMenuItem(int id) {
        MenuItem item = menuItem(id);
        // Checked here because the menu's own result tells nothing; false therefore means the user
        // could not use the item.
        if (!item.isVisible() || !item.isEnabled()) return false;
        Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        bar.getMenu().performIdentifierAction(id, 0);
        settle();
        return true;
    }

    /** Types into a form field once its screen counts edits (the form watcher starts after 1 s), so Save is on. */
    protected void edit(int id, String text) {
        MenuItem save = menuItem(R.id.menu_save);
        // Typed again on every poll: text set before the form watcher starts does not enable Save.
        waitFor(() -> {
            type(id, text);
            return save.isEnabled();
        });
    }

    protected RecyclerView recycler(int id) {
        return top().getView().findViewById(id);
    }

    /** The texts the list shows, row by row: each row's visible TextViews of these ids, joined by " | ". */
    protected List<String> rows(RecyclerView list, int... text_ids) {
        settle();
        List<String> out = new ArrayList<>();
        // Only attached children are read, so rows below the screen are left out; the screen must
        // be tall enough to show them all.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            StringBuilder text = new StringBuilder();
            for (int text_id : text_ids) {
                TextView view = row.findViewById(text_id);
                // A row lacking one of these ids fails here with a NullPointerException; hidden
                // views add nothing.
                if (view.getVisibility() != View.VISIBLE) continue;
                // A row with two visible texts reads "first | second"; a row with one reads just
                // that text.
                if (text.length() > 0) text.append(" | ");
                text.append(view.getText());
            }
            out.add(text.toString());
        }
        return out;
    }

    /** The row view showing this text in the given TextView. */
    protected View row(RecyclerView list, int text_id, String text) {
        settle();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(text_id);
            // The first match from the top wins when two rows show the same text.
            if (view.getVisibility() == View.VISIBLE && view.getText().toString().equals(text)) return list.getChildAt(i);
        }
        // The message names the text sought and how many rows were looked through.
        throw new AssertionError("no row " + text + " in " + list.getChildCount());
    }

    protected void tap(View view) {
        // False from performClick means no listener is set, which fails the test.
        assertTrue(view.performClick());
        settle();
    }

    /** The latest dialog, once one is showing. */
    protected AlertDialog dialog() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected String dialogMessage() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    protected void tapDialogButton(int which) {
        tap(dialog().getButton(which));
    }
}

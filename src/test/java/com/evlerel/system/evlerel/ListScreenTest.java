package com.evlerel.system.evlerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/** What the paged list screens' tests share: reading and tapping the rows, answering a dialog. */
public abstract class ListScreenTest extends AppTestBase {

    /** The texts of the rows the list shows, top to bottom, and the end row's text last. */
    protected static List<String> rows(RecyclerView list, int text_id) {
        List<String> texts = new ArrayList<>();
        // The count is read on every pass, so a page appended while scrolling is read in the same
        // call.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Scrolled into view as a user would, which binds the end row and so asks for the next page.
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            // A position still not laid out is kept as null, so the list keeps one entry per item
            // and a comparison fails on it.
            if (holder == null) {
                texts.add(null);
                continue;
            }
            TextView text = holder.itemView.findViewById(text_id);
            // A row without this text is taken to be the end row.
            if (text == null) text = holder.itemView.findViewById(R.id.result_end);
            // A hidden text counts as "".
            texts.add(text.getVisibility() == View.VISIBLE ? text.getText().toString() : "");
        }
        return texts;
    }

    /** Waits until the list shows these rows, or fails showing what it shows. */
    protected void waitForRows(RecyclerView list, int text_id, List<String> expected) {
        // On timeout the rows are read once more and compared with assertEquals, so the failure
        // shows both expected and shown rows.
        try {
            waitFor(() -> rows(list, text_id).equals(expected));
        } catch (AssertionError e) {
            assertEquals(expected, rows(list, text_id));
        }
    }

    protected static void clickRow(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        // Fails with a NullPointerException when the position is still not laid out after
        // scrolling.
        assertTrue(list.findViewHolderForAdapterPosition(position).itemView.performClick());
        // Idled again so whatever the click posted has run before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for an alert, checks its message and presses its positive button. */
    protected void answerAlert(String message) {
        // An already dismissed dialog may still be the latest, so it must also be showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the dismissal and anything the button posted.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Shows one blast record, picked by the nl_id and item_id passed in through newInstance.
 * onCreateView reads those arguments, binds the text views and calls getRecord. getRecord shows
 * the spinner and posts both ids to the server's blast_record action, and the reply comes back to
 * httpReplyGetRecord. That method fills in the subject, content, sender name and a formatted time,
 * or shows an error dialog whose OK button pops the back stack. app and activity must be set in
 * onCreate before onCreateView uses them.
 */
package com.evlerel.system.evlerel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BlastRecordFragment extends Fragment{

    private static final String TAG = "BlastRecordFragment";

    private App app;

    private Activity activity;

    private static final String arg_nl_id = "nl_id";
    private static final String arg_item_id = "item_id";

    /**
     * Read from the arguments in onCreateView and sent to the server as strings.
     */
    private int nl_id;
    private int item_id;

    private TextView b_subject_text;
    private TextView b_content_text;
    private TextView b_time_text;
    private TextView m_name_text;

    private ScrollView scroll_view;
    private ProgressBar progress_view;

    /**
     * Both ids go into the argument Bundle, so they are still there when the system recreates the
     * fragment.
     */
    public static BlastRecordFragment newInstance(int nl_id,int item_id) {
        BlastRecordFragment fragment = new BlastRecordFragment();
        Bundle args = new Bundle();
        args.putInt(arg_nl_id, nl_id);
        args.putInt(arg_item_id, item_id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (App) getActivity().getApplication();
        activity = getActivity();

        setHasOptionsMenu(true);
    }

    @Override
    public void onResume(){
        super.onResume();
        activity.setTitle(R.string.blast_record_title);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) { menu.clear(); }

    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle bundle) {


        nl_id = getArguments().getInt(arg_nl_id);
        item_id = getArguments().getInt(arg_item_id);

        // Also set in onResume, which runs again each time the screen comes back into view.
        activity.setTitle(R.string.blast_record_title);

        View v = inflater.inflate(R.layout.fragment_blast_record, container, false);

        b_subject_text = v.findViewById(R.id.b_subject);
        b_content_text = v.findViewById(R.id.b_content);
        b_time_text = v.findViewById(R.id.b_time);
        m_name_text = v.findViewById(R.id.m_name);

        scroll_view = v.findViewById(R.id.scroll_view);
        progress_view = v.findViewById(R.id.progress);

        // Runs on every view creation, so coming back to this screen fetches the record again.
        getRecord();

        return v;
    }

    private void getRecord(){

        showProgress(true);

        HashMap<String,String> post_data = new HashMap<>();
        post_data.put("nl_id", String.valueOf(nl_id));
        post_data.put("item_id", String.valueOf(item_id));

        app.server.httpPostRequest(activity, "blast_record", post_data, new Server.HttpReplyCallbackInterface(){
            @Override
            public void httpReplyReceived(JSONObject obj) throws JSONException {
                httpReplyGetRecord(obj);
            }
        });
    }

    public void httpReplyGetRecord(JSONObject reply) throws JSONException {

        System.out.println(reply);

        // A reply that arrives after the user left the screen has no screen left to show it on.
        if (!isAdded()) return;

        showProgress(false);

        // There are two levels of res. An outer failure shows the reply's msg and an inner failure
        // shows data's msg; both end in the same kind of dialog.
        if(reply.getBoolean("res")) {

            JSONObject data_data = reply.getJSONObject("data");

            if(data_data.getBoolean("res")) {

                JSONObject record_data = data_data.getJSONObject("record");

                b_subject_text.setText(record_data.getString("b_subject"));
                b_content_text.setText(record_data.getString("b_content"));

                JSONObject b_time_data = record_data.getJSONObject("b_time");
                Calendar b_time = Calendar.getInstance();

                // community_time's fields are the fallback for any part of the time that the reply
                // lacks.
                int year = app.user.community_time.get(Calendar.YEAR);
                int month = app.user.community_time.get(Calendar.MONTH);
                int date = app.user.community_time.get(Calendar.DATE);
                // HOUR_OF_DAY, as set() below takes the hour as the hour of day.
                int hour = app.user.community_time.get(Calendar.HOUR_OF_DAY);
                int min = app.user.community_time.get(Calendar.MINUTE);
                int sec = app.user.community_time.get(Calendar.SECOND);

                // Fields are read in order, and the first missing one stops the rest. If "h" is
                // absent, year, month and date come from the reply, while hour, minute and second
                // keep community_time's values.
                try {
                    year = b_time_data.getInt("Y");
                    // Calendar months start at zero, so a reply M of 3 becomes 2, which is March.
                    month = b_time_data.getInt("M") - 1;
                    date = b_time_data.getInt("D");
                    hour = b_time_data.getInt("h");
                    min = b_time_data.getInt("m");
                    sec = b_time_data.getInt("s");
                } catch (JSONException e) {}

                b_time.set(year,month,date,hour,min,sec);

                // Formats in the device locale with a medium date and a short time, so seconds are
                // not shown.
                b_time_text.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(b_time.getTime()));

                m_name_text.setText(record_data.getString("m_name"));

            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                // Not cancellable, so the only way out is OK, which leaves this screen.
                builder.setCancelable(false);
                builder.setTitle(R.string.error_alert_title);
                builder.setMessage(data_data.getString("msg"));
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((MainActivity)getActivity()).popBackStackImmediate();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setCancelable(false);
            builder.setTitle(R.string.error_alert_title);
            builder.setMessage(reply.getString("msg"));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ((MainActivity)getActivity()).popBackStackImmediate();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }

    }

    /**
     * Fades the record and the spinner in opposite directions over the platform's short animation
     * time.
     */
    private void showProgress(final boolean show) {

        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility is set at once and again when the fade ends, so each view finishes GONE or
        // VISIBLE to match show, whatever alpha it reached.
        scroll_view.setVisibility(show ? View.GONE : View.VISIBLE);
        scroll_view.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                scroll_view.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        progress_view.setVisibility(show ? View.VISIBLE : View.GONE);
        progress_view.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progress_view.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

}

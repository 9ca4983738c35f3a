/*
 * Shows one access record fetched from the server. newInstance stores the record id and its owner
 * id as arguments; onCreateView reads them back, binds the views and calls getRecord, which shows
 * a spinner and posts the request. The reply goes to httpReplyGetRecord. On failure it shows an
 * error dialog whose OK button pops the back stack; on success it fills the labels, loads the
 * snapshot image and formats two timestamps, using the community clock on the app's user for any
 * time field that cannot be read. showProgress switches between the scroll view and the spinner
 * with a short fade.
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessRecordFragment extends Fragment {

    private static final String TAG = "AccessRecordFragment";

    private static final String arg_va_id = "va_id";
    private static final String arg_va_r_id = "va_r_id";

    private App app;
    private Activity activity;
    private int va_id, va_r_id;
    private TextView va_type_text, r_name_text, vi_name_text, vi_type_text, va_time_text, va_plate_text, va_license_text, va_reason_text, va_reason_msg_text, va_gate_name, va_guard_name;
    private TextView va_snapshot_time_label, va_snapshot_time_text;
    private ImageView va_snapshot_image;
    private ProgressBar progress_view;
    private ScrollView scroll_view;

    /**
     * The ids go into the arguments Bundle rather than fields, so they survive when the framework
     * re-creates the fragment from its saved state.
     */
    public static AccessRecordFragment newInstance(int record_id, int record_r_id) {
        AccessRecordFragment fragment = new AccessRecordFragment();
        Bundle args = new Bundle();
        args.putInt(arg_va_id, record_id);
        args.putInt(arg_va_r_id, record_r_id);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework re-creates fragments through this public no-argument constructor, so it must
     * stay; all inputs come from the arguments.
     */
    public AccessRecordFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both are captured once here and used later by onCreateView and the server reply, which
        // the lifecycle always runs after onCreate.
        app = (App)(getActivity().getApplication());
        activity = getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set on every resume, not only in onCreateView, so it is restored whenever
        // this fragment becomes visible again.
        activity.setTitle(R.string.access_record_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This makes the framework call onCreateOptionsMenu, which empties the menu while this
        // screen is shown.
        setHasOptionsMenu(true);
        // Requires the arguments set by newInstance; a fragment built another way has no arguments
        // here.
        va_id = getArguments().getInt(arg_va_id);
        va_r_id = getArguments().getInt(arg_va_r_id);
        activity.setTitle(R.string.access_record_title);

        View view = inflater.inflate(R.layout.fragment_access_record, container, false);
        va_snapshot_image = (ImageView) view.findViewById(R.id.va_snapshot);
        va_snapshot_time_label = (TextView) view.findViewById(R.id.va_snapshot_time_label);
        va_snapshot_time_text = (TextView) view.findViewById(R.id.va_snapshot_time);
        va_type_text = (TextView) view.findViewById(R.id.va_type);
        r_name_text = (TextView) view.findViewById(R.id.r_name);
        vi_name_text = (TextView) view.findViewById(R.id.vi_name);
        vi_type_text = (TextView) view.findViewById(R.id.vi_type);
        va_time_text = (TextView) view.findViewById(R.id.va_time);
        va_plate_text = (TextView) view.findViewById(R.id.va_plate);
        va_license_text = (TextView) view.findViewById(R.id.va_license);
        va_reason_text = (TextView) view.findViewById(R.id.va_reason);
        va_reason_msg_text = (TextView) view.findViewById(R.id.va_reason_msg);
        va_gate_name = (TextView) view.findViewById(R.id.gate_name);
        va_guard_name = (TextView) view.findViewById(R.id.gu_name);
        scroll_view = (ScrollView) view.findViewById(R.id.scroll_view);
        progress_view = (ProgressBar) view.findViewById(R.id.progress);

        // Called only after every view is bound, since showProgress and the reply handler touch
        // those views. Because it runs each time the view is created, returning to this screen
        // fetches the record again.
        getRecord();

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes every item other fragments or the activity put in the menu, so this screen shows
        // none.
        menu.clear();
    }

    private void getRecord() {
        showProgress(true);

        HashMap<String, String> params = new HashMap<>();
        params.put("va_id", String.valueOf(va_id));
        String page = "access_record";
        // A record whose owner id differs from the signed-in user's r_id goes to the
        // "access_record_for_user" page with that id as user_id; otherwise the plain page is asked
        // for.
        if (!app.user.record.get("r_id").equals(String.valueOf(va_r_id))) {
            params.put("user_id", String.valueOf(va_r_id));
            page = "access_record_for_user";
        }
        // The reply arrives later through the callback. A JSONException thrown while handling it
        // leaves httpReplyGetRecord and goes back to the Server code.
        app.server.httpPostRequest(activity, page, params, new Server.HttpReplyCallbackInterface() {
            @Override
            public void httpReplyReceived(JSONObject reply) throws JSONException {
                httpReplyGetRecord(reply);
            }
        });
    }

    public void httpReplyGetRecord(JSONObject reply) throws JSONException {
        // A reply that arrives after the user left the screen has no screen left to show it on.
        if (!isAdded()) return;
        showProgress(false);
        // Failure is checked at two levels: the outer res for the request, then data.res for the
        // page itself. Both dialogs are non-cancelable, so OK, which pops this fragment, is the
        // only way out.
        if (reply.getBoolean("res") == false) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setCancelable(false);
            builder.setTitle(R.string.error_alert_title);
            builder.setMessage(reply.getString("msg"));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((MainActivity) getActivity()).popBackStackImmediate();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            JSONObject data = reply.getJSONObject("data");
            if (data.getBoolean("res") == false) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setCancelable(false);
                builder.setTitle(R.string.error_alert_title);
                builder.setMessage(data.getString("msg"));
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((MainActivity) getActivity()).popBackStackImmediate();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                JSONObject record = data.getJSONObject("record");
                String va_snapshot = record.getString("va_snapshot");
                // With an empty snapshot name, the image and its time views keep the visibility
                // the layout gives them.
                if (!va_snapshot.isEmpty()) {
                    va_snapshot_image.setVisibility(View.VISIBLE);

                    // The path uses the signed-in user's r_c_id, not a value from the record. For
                    // example, r_c_id "7" and snapshot "a.jpg" give s_images_url followed by
                    // "/snapshot/7/a.jpg".
                    String image_url = app.config.get("s_images_url") + "/snapshot/" + app.user.record.get("r_c_id") + "/" + va_snapshot;
                    // Glide.with(this) ties the load to this fragment's lifecycle. The placeholder
                    // stays until the image arrives, and fitCenter scales it to fit inside the
                    // view.
                    Glide.with(this).load(image_url).apply(new RequestOptions().placeholder(R.drawable.default_placeholder).fitCenter()).into(va_snapshot_image);
                }
                if (!va_snapshot.isEmpty()) {
                    va_snapshot_time_label.setVisibility(View.VISIBLE);
                    va_snapshot_time_text.setVisibility(View.VISIBLE);
                    JSONObject va_snapshot_time_json = record.getJSONObject("va_snapshot_time");
                    Calendar calendar = Calendar.getInstance();
                    // These community-clock values are defaults. Fields are read in order inside
                    // the try, so if "h" is missing, Y, M and D come from the JSON while hour,
                    // minute and second stay at the community time.
                    int year = app.user.community_time.get(Calendar.YEAR);
                    int month = app.user.community_time.get(Calendar.MONTH);
                    int day = app.user.community_time.get(Calendar.DAY_OF_MONTH);
                    // HOUR_OF_DAY (0-23), as set() takes the hour as the hour of day.
                    int hour = app.user.community_time.get(Calendar.HOUR_OF_DAY);
                    int minute = app.user.community_time.get(Calendar.MINUTE);
                    int second = app.user.community_time.get(Calendar.SECOND);
                    try {
                        year = va_snapshot_time_json.getInt("Y");
                        // The server's month starts at 1, but Calendar's starts at 0, so "M": 3
                        // becomes 2, which is March.
                        month = va_snapshot_time_json.getInt("M") - 1;
                        day = va_snapshot_time_json.getInt("D");
                        hour = va_snapshot_time_json.getInt("h");
                        minute = va_snapshot_time_json.getInt("m");
                        second = va_snapshot_time_json.getInt("s");
                    } catch (JSONException err) {}
                    calendar.set(year, month, day, hour, minute, second);
                    // MEDIUM date and SHORT time in the device's default locale; the seconds that
                    // were set are not shown.
                    String timeStr = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(calendar.getTime());
                    va_snapshot_time_text.setText(timeStr);
                }
                int va_type = record.getInt("va_type");
                // Only 0 maps to type_0; every other value, including unexpected ones, shows
                // type_1.
                va_type_text.setText(getString(va_type == 0 ? R.string.access_record_access_type_0 : R.string.access_record_access_type_1));
                r_name_text.setText(record.getString("r_name"));
                vi_name_text.setText(record.getString("vi_name"));
                int vi_type = record.getInt("vi_type");
                // The resource name is built from the number, so vi_type 2 looks up
                // access_record_visitor_type_2. getIdentifier returns 0 when no such string
                // exists, and getString then throws Resources.NotFoundException.
                String vi_type_str = getString(getResources().getIdentifier("access_record_visitor_type_" + vi_type, "string", app.getPackageName()));
                vi_type_text.setText(vi_type_str);
                // The same defaults and partial-parse behaviour apply as for the snapshot time
                // above.
                JSONObject va_time_json = record.getJSONObject("va_time");
                Calendar calendar = Calendar.getInstance();
                int year = app.user.community_time.get(Calendar.YEAR);
                int month = app.user.community_time.get(Calendar.MONTH);
                int day = app.user.community_time.get(Calendar.DAY_OF_MONTH);
                int hour = app.user.community_time.get(Calendar.HOUR_OF_DAY);
                int minute = app.user.community_time.get(Calendar.MINUTE);
                int second = app.user.community_time.get(Calendar.SECOND);
                try {
                    year = va_time_json.getInt("Y");
                    month = va_time_json.getInt("M") - 1;
                    day = va_time_json.getInt("D");
                    hour = va_time_json.getInt("h");
                    minute = va_time_json.getInt("m");
                    second = va_time_json.getInt("s");
                } catch (JSONException err) {}
                calendar.set(year, month, day, hour, minute, second);
                String timeStr = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(calendar.getTime());
                va_time_text.setText(timeStr);
                // getString throws JSONException when a key is absent, which stops filling the
                // remaining labels.
                va_plate_text.setText(record.getString("va_vi_plate"));
                va_license_text.setText(record.getString("va_vi_license"));
                va_reason_text.setText(record.getString("va_reason"));
                va_reason_msg_text.setText(record.getString("va_reason_msg"));
                va_gate_name.setText(record.getString("gate_name"));
                va_guard_name.setText(record.getString("gu_name"));
            }
        }
    }

    private void showProgress(final boolean show) {
        // The platform's short animation duration is used for both fades so they run in step.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility is set at once so the swap takes effect immediately. The end listener sets
        // the same final state again once the fade finishes.
        scroll_view.setVisibility(show ? View.GONE : View.VISIBLE);
        scroll_view.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                scroll_view.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });
        // The spinner mirrors the scroll view, so exactly one of the two is visible in each state.
        progress_view.setVisibility(show ? View.VISIBLE : View.GONE);
        progress_view.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progress_view.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }
}

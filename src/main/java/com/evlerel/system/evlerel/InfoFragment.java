/*
 * Shows a form for adding, editing or deleting one info record of a given type. The title and
 * field label come from string resources named after inf_type. onCreateView reads inf_type and
 * inf_id from the arguments and attaches the FormWatcher to the single input field. For an
 * existing record it loads the value with the "info" call first, and otherwise it initialises the
 * watcher right away. The first edit sets MainActivity.form_has_changed and enables the save item;
 * save sends add_info or edit_info, and delete sends delete_info after a confirmation dialog.
 * After a successful save or delete, the fragment tagged "information" is flagged for reload and
 * this screen is popped. Permission 400 decides whether the field can be edited and which menu
 * items are shown.
 */
package com.evlerel.system.evlerel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoFragment extends Fragment {

    private static final String TAG = "InfoFragment";

    /**
     * Keys for the arguments bundle, written in newInstance and read in onCreateView.
     */
    private static final String arg_inf_type = "inf_type";
    private static final String arg_inf_id = "inf_id";

    private App app;

    private Activity activity;

    private MenuItem menu_delete;
    private MenuItem menu_save;

    private String inf_type;
    /**
     * 0 means a new record: then no load happens, saving uses add_info, and the delete item stays
     * hidden. Any other value is sent as inf_id to info, edit_info and delete_info.
     */
    private int inf_id;

    private ProgressBar progress;
    private ScrollView scrollview;
    private TextView perm_note;
    private TextView main_error;
    private LinearLayout form_layout;

    private TextInputLayout inf_value_layout;
    private EditText inf_value_input;

    /**
     * Maps server field names to the views that show per-field errors; only "inf_value" is
     * registered.
     */
    private HashMap<String, TextView> error_fields;

    public static InfoFragment newInstance(String inf_type, int inf_id) {

        Bundle args = new Bundle();

        args.putString(arg_inf_type, inf_type);
        args.putInt(arg_inf_id, inf_id);

        InfoFragment fragment = new InfoFragment();
        fragment.setArguments(args);

        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        app = (App) getActivity().getApplication();

        activity = getActivity();

        // Without this call onCreateOptionsMenu would not run, and the save and delete items would
        // never appear.
        setHasOptionsMenu(true);

    }

    /**
     * Created when the fragment object is built, so its text_watcher already exists when
     * onCreateView attaches it to the input field.
     */
    FormWatcher fw = new FormWatcher(new FormWatcher.FormWatcherCallbackInterface() {
        @Override
        public void formDidChange() {
            formChanged();
        }
    });

    /**
     * Clears the shared flag that formChanged sets, so it does not stay set in MainActivity after
     * this screen stops.
     */
    @Override
    public void onStop() {

        super.onStop();

        ((MainActivity) getActivity()).form_has_changed = false;
    }

    @Override
    public void onResume() {

        super.onResume();

        // Every inf_type needs a matching info_type_<type> string; for type x the lookup is
        // info_type_x. Without one, getIdentifier returns 0 and getString throws.
        int resourceId = getResources().getIdentifier("info_type_" + inf_type, "string", app.getPackageName());
        String info_type_title = getString(resourceId);

        activity.setTitle(info_type_title);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Read here, before any use; onResume runs after onCreateView, so inf_type is already set
        // when it builds the title.
        inf_type = getArguments().getString(arg_inf_type);
        inf_id = getArguments().getInt(arg_inf_id);

        int resourceId = getResources().getIdentifier("info_type_" + inf_type, "string", app.getPackageName());
        String info_type_title = getString(resourceId);

        activity.setTitle(info_type_title);

        // The hint text comes from info_field_label_<type>, so that string must exist for every
        // type as well.
        resourceId = getResources().getIdentifier("info_field_label_" + inf_type, "string", app.getPackageName());
        String info_field_label = getString(resourceId);

        View rootView = inflater.inflate(R.layout.fragment_info, container, false);

        progress = (ProgressBar) rootView.findViewById(R.id.progress);
        scrollview = (ScrollView) rootView.findViewById(R.id.scroll_view);
        form_layout = (LinearLayout) rootView.findViewById(R.id.form_layout);

        perm_note = (TextView) rootView.findViewById(R.id.perm_note);

        main_error = (TextView) rootView.findViewById(R.id.main_error);

        inf_value_layout = (TextInputLayout) rootView.findViewById(R.id.inf_value_layout);
        inf_value_input = (EditText) rootView.findViewById(R.id.inf_value_input);

        /* PERMISSION CHECK */
        if (!app.user.granted_perms.contains(400)) {
            // Without permission 400 a note is shown, and further down the field is made
            // non-focusable. The text watcher is attached in both cases.
            perm_note.setText(R.string.info_no_permission);
            perm_note.setVisibility(View.VISIBLE);
        } else {
            perm_note.setVisibility(View.GONE);
        }

        error_fields = new HashMap<>();

        inf_value_input.addTextChangedListener(fw.text_watcher);
        // allow wrapping for input field
        inf_value_input.setHorizontallyScrolling(false);
        inf_value_input.setMaxLines(10);

        inf_value_layout.setHint(info_field_label);
        // The key matches the field name the server uses in per-field error objects.
        error_fields.put("inf_value", inf_value_input);

        if (!app.user.granted_perms.contains(400)) {
            inf_value_input.setFocusable(false);
        }

        // For an existing record, fw.init runs only in the reply, after setText has filled the
        // field.
        if (inf_id != 0) {
            getRecord();
        } else {
            fw.init();
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Clears the menu so only the items from info_menu remain after inflating.
        menu.clear();

        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.info_menu, menu);

        menu_delete = menu.findItem(R.id.menu_delete);
        menu_delete.getIcon().setTint(getResources().getColor(R.color.action_menu_delete));

        menu_save = menu.findItem(R.id.menu_save);
        // Save starts disabled and greyed out; formChanged enables it and tints it after the first
        // edit.
        menu_save.setEnabled(false);
        menu_save.getIcon().setTint(getResources().getColor(R.color.action_menu_save_disabled));

        // an existing info can only be deleted with permission 400
        if (inf_id != 0 && app.user.granted_perms.contains(400)) {
            // Delete is shown only for an existing record, and save only with permission 400, so a
            // user without it sees neither item.
            menu_delete.setVisible(true);
        }

        // info can only be saved with permission 400
        if (app.user.granted_perms.contains(400))
            menu_save.setVisible(true);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);

        switch (item.getItemId()) {
            case R.id.menu_save :
                saveInfo();
                break;
            case R.id.menu_delete :

                // Delete is the negative button and Cancel the positive one. Their colours are set
                // after show() because getButton returns null until the dialog is shown.
                final AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

                alert.setCancelable(true);
                alert.setTitle(R.string.generic_confirm_title);
                alert.setMessage(R.string.confirm_delete_info_msg);

                alert.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        deleteInfo();

                    }
                });

                alert.setPositiveButton(android.R.string.cancel, null);
                final AlertDialog dialog = alert.create();
                dialog.show();

                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.alert_button_red));
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.alert_button_blue));

                break;
        }

        // Returns false for every item, including the two handled here.
        return false;
    }

    /**
     * Acts only while the flag is false, so only the first edit enables save. Later edits change
     * nothing until onStop clears the flag.
     */
    private void formChanged() {

        if (!((MainActivity) getActivity()).form_has_changed) {
            ((MainActivity) getActivity()).form_has_changed = true;
            menu_save.setEnabled(true);
            menu_save.getIcon().setTint(getResources().getColor(R.color.action_menu_save));
        }

    }

    private void getRecord() {

        ((MainActivity) getActivity()).showProgress(true, form_layout, progress);

        // Only inf_id is sent; the record's value comes back under data.record.inf_value.
        HashMap<String, String> http_post_params = new HashMap<String, String>();
        http_post_params.put("inf_id", String.valueOf(inf_id));

        app.server.httpPostRequest(activity, "info", http_post_params, new Server.HttpReplyCallbackInterface() {
            @Override
            public void httpReplyReceived(JSONObject http_reply) throws JSONException {
                httpReplygetRecord(http_reply);
            }
        });

    }

    public void httpReplygetRecord(JSONObject http_reply) throws JSONException {

        ((MainActivity) getActivity()).showProgress(false, form_layout, progress);

        // There is no record to edit on either failure, so the OK button of both dialogs leaves
        // this screen by popping the back stack.
        if (!http_reply.getBoolean("res")) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            builder.setCancelable(false);
            builder.setTitle(R.string.error_alert_title);
            builder.setMessage(http_reply.getString("msg"));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    // return to previous fragment
                    ((MainActivity) getActivity()).popBackStackImmediate();

                }
            });

            AlertDialog alert = builder.create();
            alert.show();


        } else {

            JSONObject data = http_reply.getJSONObject("data");

            if (!data.getBoolean("res")) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                builder.setCancelable(false);
                builder.setTitle(R.string.error_alert_title);
                builder.setMessage(data.getString("msg"));
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // return to previous fragment
                        ((MainActivity) getActivity()).popBackStackImmediate();

                    }
                });

                AlertDialog alert = builder.create();
                alert.show();

            } else {

                JSONObject inf_record = data.getJSONObject("record");
                // The field is filled before fw.init, in the same order that onCreateView uses for
                // new records.
                inf_value_input.setText(inf_record.getString("inf_value"));

                fw.init();

            }
        }
    }

    private void saveInfo() {

        ((MainActivity) getActivity()).showProgress(true, form_layout, progress);

        // Clears the errors from the previous attempt before sending, so only errors from this
        // reply are shown.
        main_error.setText(null);
        main_error.setVisibility(View.GONE);
        inf_value_input.setError(null);

        String inf_value = inf_value_input.getText().toString();

        // The method depends on inf_id: 0 sends add_info without an id, while 12 sends edit_info
        // with inf_id "12". inf_type is sent either way.
        String method = "add_info";
        HashMap<String, String> http_post_params = new HashMap<String, String>();
        http_post_params.put("inf_value", inf_value);
        http_post_params.put("inf_type", inf_type);

        if (inf_id != 0) {
            method = "edit_info";
            http_post_params.put("inf_id", String.valueOf(inf_id));
        }

        app.server.httpPostRequest(activity, method, http_post_params, new Server.HttpReplyCallbackInterface() {
            @Override
            public void httpReplyReceived(JSONObject http_reply) throws JSONException {
                httpReplySaveInfo(http_reply);
            }
        });

    }

    public void httpReplySaveInfo(JSONObject http_reply) throws JSONException {

        ((MainActivity) getActivity()).showProgress(false, form_layout, progress);

        // An outer failure and a plain-string inner failure both go to main_error; per-field
        // failures go to the matching input view instead.
        String msg = null;

        if (!http_reply.getBoolean("res")) {

            msg = http_reply.getString("msg");

            main_error.setText(msg);
            main_error.setVisibility(View.VISIBLE);

        } else {

            JSONObject data = http_reply.getJSONObject("data");

            if (!data.getBoolean("res")) {

                // check if we have per-field errors, or a plain string
                if (data.get("msg") instanceof JSONObject) {

                    // The msg value can be an object that maps field names to messages, such as
                    // {"inf_value": "..."}. Each key is looked up in error_fields, which holds
                    // only inf_value.
                    JSONObject errors = data.getJSONObject("msg");

                    Iterator<String> errors_iterator = errors.keys();
                    String key;

                    while (errors_iterator.hasNext()) {
                        key = errors_iterator.next();
                        error_fields.get(key).setError(errors.getString(key));
                    }
                } else {

                    msg = data.getString("msg");

                    main_error.setText(msg);
                    main_error.setVisibility(View.VISIBLE);

                }

            } else {

                // The banner text depends on whether the record was new (inf_id 0) or edited.
                if (inf_id == 0) {
                    msg = getResources().getString(R.string.banner_record_added);
                } else {
                    msg = getResources().getString(R.string.banner_changes_saved);
                }

                ((MainActivity) getActivity()).showNotificationBanner("success", msg);

                // mark the information fragment for reload
                AppCompatActivity mainActivity = (AppCompatActivity) this.activity;
                // Looks up the list screen by the tag "information". needs_reload is set before
                // onResume is called directly, so that call sees the flag; the back stack is
                // popped afterwards.
                InformationFragment information_fragment =
                        (InformationFragment) mainActivity.getSupportFragmentManager().findFragmentByTag("information");
                information_fragment.needs_reload = true;
                information_fragment.onResume();

                // return to previous fragment
                mainActivity.getSupportFragmentManager().popBackStackImmediate();

            }
        }
    }

    private void deleteInfo() {

        ((MainActivity) getActivity()).showProgress(true, form_layout, progress);

        // Same order as saveInfo: clear old errors first, then send the request.
        main_error.setText(null);
        main_error.setVisibility(View.GONE);
        inf_value_input.setError(null);

        String method = "delete_info";
        HashMap<String, String> http_post_params = new HashMap<String, String>();
        http_post_params.put("inf_type", inf_type);
        http_post_params.put("inf_id", String.valueOf(inf_id));

        app.server.httpPostRequest(activity, method, http_post_params, new Server.HttpReplyCallbackInterface() {
            @Override
            public void httpReplyReceived(JSONObject http_reply) throws JSONException {
                httpReplyDeleteInfo(http_reply);
            }
        });

    }

    public void httpReplyDeleteInfo(JSONObject http_reply) throws JSONException {

        ((MainActivity) getActivity()).showProgress(false, form_layout, progress);

        // Unlike saving, every delete failure is shown as plain text in main_error; there is no
        // per-field branch.
        String msg = null;

        if (!http_reply.getBoolean("res")) {

            msg = http_reply.getString("msg");

            main_error.setText(msg);
            main_error.setVisibility(View.VISIBLE);

        } else {

            JSONObject data = http_reply.getJSONObject("data");

            if (!data.getBoolean("res")) {

                msg = data.getString("msg");

                main_error.setText(msg);
                main_error.setVisibility(View.VISIBLE);

            } else {

                // Success mirrors saveInfo: banner, reload flag and onResume on the "information"
                // fragment, then the pop.
                msg = getResources().getString(R.string.banner_record_deleted);
                ((MainActivity) getActivity()).showNotificationBanner("success", msg);

                // mark the information fragment for reload
                AppCompatActivity mainActivity = (AppCompatActivity) this.activity;
                InformationFragment information_fragment =
                        (InformationFragment) mainActivity.getSupportFragmentManager().findFragmentByTag("information");
                information_fragment.needs_reload = true;
                information_fragment.onResume();

                // return to previous fragment
                mainActivity.getSupportFragmentManager().popBackStackImmediate();

            }
        }
    }

}

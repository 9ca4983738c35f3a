/*
 * Shows a form for adding a new vehicle or editing an existing one, and saves or deletes it
 * through server requests. newInstance stores the record id in the arguments. onCreateView reads
 * that id, wires the inputs and fills the state spinner. It then either fetches the record, when
 * the id is nonzero, or starts change tracking at once for an empty form. FormWatcher reports user
 * edits to formChanged, which sets the activity-wide form_has_changed flag and enables the save
 * item; onStop clears that flag. Each server reply handler either shows errors on the form or, on
 * success, shows a banner, flags the vehicles list for reload and pops the back stack.
 */
package com.evlerel.system.evlerel;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleFragment extends Fragment {
    private static final String TAG = "VehicleFragment";

    /**
     * Bundle key for the record id; getRecord also sends its value as the post parameter name.
     */
    private static final String arg_v_id = "v_id";

    private App app;
    private Activity activity;
    private Menu options_menu;

    private ProgressBar progress;
    private ScrollView scrollview;
    private LinearLayout form_layout;

    private TextView perm_note;
    private TextView main_error;

    private EditText v_make_input;
    private EditText v_model_input;
    private EditText v_year_input;
    private EditText v_color_input;
    private EditText v_desc_input;
    private TextView v_state_label;
    private Spinner v_state_input;
    private EditText v_license_input;

    /**
     * Maps the field names used as post parameters and in server error replies to the views that
     * receive setError, so per-field errors can be routed by key.
     */
    private HashMap<String,TextView> error_fields;

    /**
     * Zero means a new vehicle; any other value is the id of the record to load, edit or delete.
     */
    private int v_id;

    /**
     * Passing 0 opens a blank add form, and any other id opens that record for editing.
     */
    public static VehicleFragment newInstance(int v_id) {
        VehicleFragment frag = new VehicleFragment();
        Bundle args = new Bundle();
        args.putInt(arg_v_id, v_id);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Built when the field is initialised, so its watchers already exist when onCreateView
     * attaches them to the inputs; every reported change ends in formChanged.
     */
    FormWatcher fw = new FormWatcher(new FormWatcher.FormWatcherCallbackInterface() {
        @Override
        public void formDidChange() {
            formChanged();
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Application and activity are cached because the server callbacks and dialogs use them
        // after onCreate.
        app = (App)getActivity().getApplication();
        activity = getActivity();
    }

    @Override
    public void onStop() {
        // The activity-wide unsaved-changes flag is reset once this form stops, so it does not
        // stay set after leaving the screen.
        super.onStop();
        ((MainActivity)getActivity()).form_has_changed=false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set again on each resume, not only in onCreateView, so it is restored when
        // the user returns to this fragment.
        if (v_id == 0)
            activity.setTitle(R.string.add_vehicle_title);
        else
            activity.setTitle(R.string.edit_vehicle_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Required for onCreateOptionsMenu to be called, which builds the save and delete items.
        setHasOptionsMenu(true);

        // extract fragment parameters
        v_id = getArguments().getInt(arg_v_id);

        // v_id must be read from the arguments first, since the title, the menu and the choice
        // between fetching or initialising all depend on it.
        if (v_id == 0)
            activity.setTitle(R.string.add_vehicle_title);
        else
            activity.setTitle(R.string.edit_vehicle_title);

        // inflate layout
        final View v = inflater.inflate(R.layout.fragment_vehicle, container, false);

        // get references to views
        progress = v.findViewById(R.id.progress);
        scrollview = v.findViewById(R.id.scroll_view);
        form_layout = v.findViewById(R.id.form_layout);
        perm_note = v.findViewById(R.id.perm_note);
        main_error = v.findViewById(R.id.main_error);
        v_make_input = v.findViewById(R.id.v_make_input);
        v_model_input = v.findViewById(R.id.v_model_input);
        v_year_input = v.findViewById(R.id.v_year_input);
        v_color_input = v.findViewById(R.id.v_color_input);
        v_desc_input = v.findViewById(R.id.v_desc_input);
        v_state_label = v.findViewById(R.id.v_state_label);
        v_state_input = v.findViewById(R.id.v_state_input);
        v_license_input = v.findViewById(R.id.v_license_input);

        // update views
        if (!app.user.granted_perms.contains(600)) {
            // Permission 600 gates editing; without it this note is shown, and the same check
            // later makes the inputs read-only and keeps save and delete hidden.
            perm_note.setText(R.string.vehicle_no_permission);
            perm_note.setVisibility(View.VISIBLE);
        } else {
            perm_note.setVisibility(View.GONE);
        }

        // set up form change detection
        v_make_input.addTextChangedListener(fw.text_watcher);
        v_model_input.addTextChangedListener(fw.text_watcher);
        v_year_input.addTextChangedListener(fw.text_watcher);
        v_color_input.addTextChangedListener(fw.text_watcher);
        v_desc_input.addTextChangedListener(fw.text_watcher);
        // The six text inputs share one text watcher, and the spinner needs the separate
        // item-selected watcher, so any kind of edit reaches formChanged.
        v_state_input.setOnItemSelectedListener(fw.spinner_watcher);
        v_license_input.addTextChangedListener(fw.text_watcher);

        // map field names to views so we can direct error response data
        error_fields = new HashMap<>();
        // These keys match the names saveVehicle posts, so a server error keyed by field name can
        // be looked up here directly.
        error_fields.put("v_make", v_make_input);
        error_fields.put("v_model", v_model_input);
        error_fields.put("v_year", v_year_input);
        error_fields.put("v_color", v_color_input);
        error_fields.put("v_desc", v_desc_input);

        // gather state data
        String user_state_code = app.user.r_data_vars.get("state");
        // Builds the spinner labels and finds the user's home state. An entry ["CA","California"]
        // becomes "CA - California", and if the user's state code is "CA" at position 4, index 4
        // is preselected. With no match the index stays 0, so the first state is the default.
        List<String> state_list = new ArrayList();
        int user_state_list_index = 0;
        int count = 0;
        for (ArrayList<String> s : app.static_data.getUsStates()) {
            state_list.add(s.get(0) + " - " + s.get(1)); // "CA - California"
            if (s.get(0).equals(user_state_code)) {
                user_state_list_index = count;
            }
            count++;
        }

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(v.getContext(), android.R.layout.simple_spinner_item, state_list);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        v_state_input.setAdapter(spinnerArrayAdapter);
        // Preselects the user's state for a new record; for an edit, httpReplyGetRecord later
        // replaces this with the record's state.
        v_state_input.setSelection(user_state_list_index, false);

        error_fields.put("v_license", v_license_input);

        // disable form elements if user lacks permissions
        if (!app.user.granted_perms.contains(600)) {
            // Turning off focus makes the text fields read-only, while the spinner also needs
            // clicks and enabled state turned off to stop it opening.
            v_make_input.setFocusable(false);
            v_model_input.setFocusable(false);
            v_year_input.setFocusable(false);
            v_color_input.setFocusable(false);
            v_desc_input.setFocusable(false);
            v_state_input.setFocusable(false);
            v_state_input.setClickable(false);
            v_state_input.setEnabled(false);
            v_license_input.setFocusable(false);
        }

        // load vehicle data
        if (v_id != 0)
            getRecord();
        else
            fw.init();

        // Either getRecord has started the fetch and its reply calls fw.init after filling the
        // fields, or fw.init was already called for the empty add form.
        return v;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Clearing first stops items left by other fragments from mixing with this screen's menu.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);

        // Kept so formChanged can enable the save item later; formChanged dereferences it, so it
        // depends on the menu having been created.
        options_menu = menu;

        inflater.inflate(R.menu.vehicle_menu, menu);

        MenuItem mi_delete = menu.findItem(R.id.menu_delete);
        mi_delete.getIcon().setTint(getResources().getColor(R.color.action_menu_delete));

        MenuItem mi_save = menu.findItem(R.id.menu_save);
        // Save starts disabled with the dimmed tint, and formChanged enables it on the first edit.
        mi_save.setEnabled(false);
        mi_save.getIcon().setTint(getResources().getColor(R.color.action_menu_save_disabled));

        // Delete is made visible only for an existing record with permission 600, and save only
        // with that permission.
        if (v_id != 0 && app.user.granted_perms.contains(600))
            mi_delete.setVisible(true);

        if (app.user.granted_perms.contains(600))
            mi_save.setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Fetched once and used by both branches to hide the soft keyboard before a dialog or
        // request.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

        switch (item.getItemId()) {
            case R.id.menu_delete: {
                // dismiss keyboard if it's up
                if (activity.getCurrentFocus() != null)
                    imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);

                // confirm deletion
                AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                alert.setCancelable(true);
                alert.setTitle(R.string.generic_confirm_title);
                alert.setMessage(R.string.confirm_delete_vehicle_msg);
                // Delete sits on the negative button and Cancel on the positive one; the colours
                // set after show() mark them red and blue.
                alert.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteVehicle();
                    }
                });
                alert.setPositiveButton(android.R.string.cancel, null);

                AlertDialog dialog = alert.create();
                dialog.show();
                // Buttons are coloured after show() because getButton can return null until the
                // dialog has been shown.
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.alert_button_red));
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.alert_button_blue));

                return false;
            } case R.id.menu_save: {
                // dismiss keyboard if it's up
                if (activity.getCurrentFocus() != null)
                    imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);

                saveVehicle();

                return false;

            }
        }
        return false;
    }

    /**
     * Acts only on the first change after tracking starts: the shared flag stops repeated enabling
     * and tinting, and onStop resets it.
     */
    private void formChanged() {
        if (!((MainActivity)getActivity()).form_has_changed) {
            ((MainActivity) getActivity()).form_has_changed = true;
            MenuItem mi_save = options_menu.findItem(R.id.menu_save);
            mi_save.setEnabled(true);
            mi_save.getIcon().setTint(getResources().getColor(R.color.action_menu_save));
        }
    }

    // -----------------------------------------------------------------

    private void getRecord() {
        // present progress bar
        ((MainActivity)getActivity()).showProgress(true, form_layout, progress);

        // make server request
        HashMap<String,String> post_params = new HashMap<>();
        // The record id is sent under the same "v_id" key used for the fragment argument.
        post_params.put(arg_v_id, String.valueOf(v_id));

        // The request runs with a callback; the progress bar stays up until httpReplyGetRecord
        // handles the reply.
        app.server.httpPostRequest(activity, "vehicle", post_params, new Server.HttpReplyCallbackInterface() {
            @Override
            public void httpReplyReceived(JSONObject data) throws JSONException{
                httpReplyGetRecord(data);
            }
        });
    }

    /**
     * Replies have two levels: the outer res and msg report request failure, while data.res and
     * data.msg report the action's result, e.g. {"res":true,"data":{"res":true,"record":{...}}}.
     * Both failure paths show a dialog whose OK pops back, since the form is of no use without the
     * record.
     */
    public void httpReplyGetRecord(JSONObject data) throws JSONException {
        // remove progress bar
        ((MainActivity)getActivity()).showProgress(false, form_layout, progress);

        // process response
        if (!data.getBoolean("res")) {
            // server responded with an error, display it
            AlertDialog.Builder alert_diag = new AlertDialog.Builder(getContext());
            // Not cancelable, so the only way out is OK, which leaves this screen.
            alert_diag.setCancelable(false);
            alert_diag.setTitle(R.string.error_alert_title);
            alert_diag.setMessage(data.getString("msg"));
            alert_diag.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((MainActivity)getActivity()).popBackStackImmediate();
                }
            });
            alert_diag.create().show();
        }
        else {
            JSONObject real_data = data.getJSONObject("data");
            if (real_data.getBoolean("res")) {
                // success, data was received

                // update form
                JSONObject vehicle_data = real_data.getJSONObject("record");

                String v_make = vehicle_data.getString("v_make");
                String v_model = vehicle_data.getString("v_model");
                String v_year = vehicle_data.getString("v_year");
                String v_color = vehicle_data.getString("v_color");
                String v_desc = vehicle_data.getString("v_desc");
                String v_state = vehicle_data.getString("v_state");
                String v_license = vehicle_data.getString("v_license");

                // Finds the position of the record's state code in the same list the spinner was
                // built from, stopping at the first match; an unknown code leaves index 0.
                int state_list_index = 0;
                int count = 0;
                for (ArrayList<String> s : app.static_data.getUsStates()) {
                    if (s.get(0).equals(v_state)) {
                        state_list_index = count;
                        break;
                    }
                    count++;
                }

                v_make_input.setText(v_make);
                v_model_input.setText(v_model);
                v_year_input.setText(v_year);
                v_color_input.setText(v_color);
                v_desc_input.setText(v_desc);
                // All fields are filled before fw.init below, so loading the record becomes the
                // starting point for change tracking rather than an edit.
                v_state_input.setSelection(state_list_index);
                v_license_input.setText(v_license);

                // init change detection
                fw.init();

            } else {
                // request failed, display whatever server said
                AlertDialog.Builder alert_diag = new AlertDialog.Builder(getContext());
                alert_diag.setCancelable(false);
                alert_diag.setTitle(R.string.error_alert_title);
                alert_diag.setMessage(real_data.getString("msg"));
                alert_diag.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((MainActivity)getActivity()).popBackStackImmediate();
                    }
                });
                alert_diag.create().show();
            }
        }
    }

    /**
     * Clears earlier errors, posts every field and chooses the add or edit call by v_id; the reply
     * goes to httpReplySaveVehicle.
     */
    private void saveVehicle() {
        // present progress bar
        ((MainActivity)getActivity()).showProgress(true, form_layout, progress);

        // clear error fields
        main_error.setText(null);
        main_error.setVisibility(View.GONE);
        v_make_input.setError(null);
        v_model_input.setError(null);
        v_year_input.setError(null);
        v_color_input.setError(null);
        v_desc_input.setError(null);
        v_license_input.setError(null);

        // make server request
        HashMap<String,String> post_params = new HashMap<>();
        post_params.put("v_make", v_make_input.getText().toString());
        post_params.put("v_model", v_model_input.getText().toString());
        post_params.put("v_year", v_year_input.getText().toString());
        post_params.put("v_color", v_color_input.getText().toString());
        post_params.put("v_desc", v_desc_input.getText().toString());
        int state_index = v_state_input.getSelectedItemPosition();
        // The spinner holds only labels, so the code is read from the same states list by
        // position; e.g. selected position 4 gives getUsStates().get(4).get(0), such as "CA".
        post_params.put("v_state", app.static_data.getUsStates().get(state_index).get(0));
        post_params.put("v_license", v_license_input.getText().toString());

        String API;
        // Only an edit sends v_id; a new record is posted without one to the add call.
        if (v_id != 0) {
            post_params.put("v_id", String.valueOf(v_id));
            API = "edit_vehicle";
        }
        else
            API = "add_vehicle";

        app.server.httpPostRequest(activity, API, post_params, new Server.HttpReplyCallbackInterface() {
            @Override
            public void httpReplyReceived(JSONObject data) throws JSONException{
                httpReplySaveVehicle(data);
            }
        });
    }

    /**
     * A failure either puts one message in main_error or, when data.msg is an object, sets each
     * listed field's error. On success the user sees a banner and returns to the list.
     */
    public void httpReplySaveVehicle(JSONObject data) throws JSONException {
        // remove progress bar
        ((MainActivity)getActivity()).showProgress(false, form_layout, progress);

        // process response
        if (!data.getBoolean("res")) {
            // server responded with an error, display it in the main textview
            main_error.setText(data.getString("msg"));
            main_error.setVisibility(View.VISIBLE);
        }
        else {
            JSONObject real_data = data.getJSONObject("data");
            if (!real_data.getBoolean("res")) {
                // action failed, display errors (this can either be:
                // - a string, general error, such as no permissions, plain
                //   display in the main textview.
                // - a map of field name and field error pairs, directed to
                //   each field using the error_fields map.
                if (real_data.get("msg") instanceof JSONObject) {
                    // Each key in the error object names a form field, and its string value
                    // becomes that view's inline error.
                    JSONObject error_data = real_data.getJSONObject("msg");
                    Iterator<String> keys = error_data.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        error_fields.get(key).setError(error_data.getString(key));
                    }
                } else {
                    String msg = real_data.getString("msg");
                    main_error.setText(msg);
                    main_error.setVisibility(View.VISIBLE);
                }
            } else {
                // save OK
                String msg;
                // The banner text differs for a new record and for saved changes to an existing
                // one.
                if (v_id == 0)
                    msg = getResources().getString(R.string.banner_record_added);
                else
                    msg = getResources().getString(R.string.banner_changes_saved);
                ((MainActivity)getActivity()).showNotificationBanner("success", msg);

                // force reload of vehicles list
                FragmentManager fm = ((AppCompatActivity)activity).getSupportFragmentManager();
                // The list fragment is found by its "vehicles" tag. needs_reload is set and
                // onResume is called directly so the list refreshes before the back stack is
                // popped.
                VehiclesFragment vf = (VehiclesFragment)fm.findFragmentByTag("vehicles");
                vf.needs_reload = true;
                vf.onResume();

                // back to previous screen
                ((AppCompatActivity)activity).getSupportFragmentManager().popBackStackImmediate();
            }
        }
    }

    /**
     * Mirrors saveVehicle: shows progress and clears old errors, then posts only the id; the reply
     * goes to httpReplyDeleteVehicle.
     */
    private void deleteVehicle() {
        // present progress bar
        ((MainActivity)getActivity()).showProgress(true, form_layout, progress);

        // clear error fields
        main_error.setText(null);
        main_error.setVisibility(View.GONE);
        v_make_input.setError(null);
        v_model_input.setError(null);
        v_year_input.setError(null);
        v_color_input.setError(null);
        v_desc_input.setError(null);
        v_license_input.setError(null);

        // make server request
        HashMap<String,String> post_params = new HashMap<>();
        // Deletion needs only the record id, so no form fields are sent.
        post_params.put("v_id", String.valueOf(v_id));

        app.server.httpPostRequest(activity, "delete_vehicle", post_params, new Server.HttpReplyCallbackInterface() {
            @Override
            public void httpReplyReceived(JSONObject data) throws JSONException{
                httpReplyDeleteVehicle(data);
            }
        });
    }

    /**
     * Handles the delete reply with the same two-level shape as save, but any failure message is
     * shown as plain text in main_error.
     */
    public void httpReplyDeleteVehicle(JSONObject data) throws JSONException {
        // remove progress bar
        ((MainActivity)getActivity()).showProgress(false, form_layout, progress);

        // process response
        if (!data.getBoolean("res")) {
            // server responded with an error, display it in the main textview
            main_error.setText(data.getString("msg"));
            main_error.setVisibility(View.VISIBLE);
        }
        else {
            JSONObject real_data = data.getJSONObject("data");
            if (!real_data.getBoolean("res")) {
                // action failed, display the error in the main textview
                String msg = real_data.getString("msg");
                main_error.setText(msg);
                main_error.setVisibility(View.VISIBLE);
            } else {
                // delete OK
                String msg = getResources().getString(R.string.banner_record_deleted);
                ((MainActivity)getActivity()).showNotificationBanner("success", msg);

                // force reload of vehicles list
                FragmentManager fm = ((AppCompatActivity)activity).getSupportFragmentManager();
                // Uses the same reload step as after a save, so the deleted vehicle is dropped
                // from the list when it shows again.
                VehiclesFragment vf = (VehiclesFragment)fm.findFragmentByTag("vehicles");
                vf.needs_reload = true;
                vf.onResume();

                // back to previous screen
                ((AppCompatActivity)activity).getSupportFragmentManager().popBackStackImmediate();
            }
        }
    }
}

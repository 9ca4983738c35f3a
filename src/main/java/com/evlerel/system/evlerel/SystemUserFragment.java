package com.evlerel.system.evlerel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form for adding (r_id 0) or editing a system user. Edits are tracked by the form watcher, which
 * enables the save menu item, and the result is posted to "add_user" or "edit_user".
 */
public class SystemUserFragment extends Fragment {
    private static final String TAG = "SystemUserFragment";

    private static final String arg_r_id = "r_id";

    private int r_id;

    private App app;
    private Activity activity;
    private Menu options_menu;

    private LinearLayout form_layout;
    private ProgressBar progress;
    private ScrollView scroll_view;
    private TextView main_error;
    private EditText r_name_input;
    private EditText r_username_input;
    private TextInputLayout r_password_layout;
    private EditText r_password_input;
    private TextInputLayout r_relation_layout;
    private EditText r_relation_field;
    private Spinner r_relation_spinner;
    private EditText r_detail_input;
    private SwitchMaterial r_active_input;
    private TextView r_permissions_label;
    private SwitchMaterial r_perm_all;
    private TextView r_permissions_select_label;
    private LinearLayout permissions_list_layout;
    /**
     * Keyed by permission id. Holds only the switches this user may grant, so saveUser sends only
     * those permissions.
     */
    HashMap<Integer, Switch> permission_switches;

    private HashMap<String, TextView> error_fields;
    private List<Integer> r_relation_id_list;
    private List<String> r_relation_type_list;
    private ArrayAdapter<String> r_relation_adapter;

    /**
     * Spinner position, not a relation id. It is overwritten by onItemSelected, and in edit mode
     * by the loaded record.
     */
    int selected_relation = 7;

    // Form Watcher used to determine if the form fields have changed.
    FormWatcher fw = new FormWatcher(new FormWatcher.FormWatcherCallbackInterface() {
        @Override
        public void formDidChange() {
            formChanged();
        }
    });

    public SystemUserFragment() {
        // Required empty public constructor
    }

    /**
     * New instance
     *
     * @return A new instance of fragment SystemUserFragment.
     */
    public static SystemUserFragment newInstance(int r_id) {
        // The id travels in the arguments bundle so it outlives fragment recreation; onCreateView
        // reads it back from there.
        SystemUserFragment fragment = new SystemUserFragment();
        Bundle args = new Bundle();
        args.putInt(arg_r_id, r_id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Record app and activity
        app = ((App) getActivity().getApplication());
        activity = getActivity();
    }

    /**
     * Clears the activity-wide unsaved-changes flag whenever this form stops being visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Form no longer being shown, so has not changed.
        ((MainActivity) getActivity()).form_has_changed = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Title is set again here because returning from a fragment above this one may have
        // changed it.
        if (r_id == 0){
            activity.setTitle(R.string.add_system_user_title);
        } else {
            activity.setTitle(R.string.edit_system_user_title);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // r_id is read here, not in onCreate, so onResume relies on onCreateView having already
        // run.
        setHasOptionsMenu(true);
        // Get the r_id
        r_id = getArguments().getInt(arg_r_id);

        // Make active
        if (r_id == 0){
            activity.setTitle(R.string.add_system_user_title);
        } else {
            activity.setTitle(R.string.edit_system_user_title);
        }

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_system_user, container, false);

        // Bind data
        progress = view.findViewById(R.id.progress);
        scroll_view = view.findViewById(R.id.scroll_view);
        form_layout = view.findViewById(R.id.form_layout);
        main_error = view.findViewById(R.id.main_error);
        r_name_input = view.findViewById(R.id.r_name_input);
        r_username_input = view.findViewById(R.id.r_username_input);
        r_password_layout = view.findViewById(R.id.r_password_layout);
        r_password_input = view.findViewById(R.id.r_password_input);
        r_relation_layout = view.findViewById(R.id.r_relation_layout);
        r_relation_field = view.findViewById(R.id.r_relation_field);
        r_relation_spinner = view.findViewById(R.id.r_relation_spinner);
        r_detail_input = view.findViewById(R.id.r_detail_input);
        r_active_input = view.findViewById(R.id.r_active_input);
        r_permissions_label = view.findViewById(R.id.r_permissions_label);
        r_perm_all = view.findViewById(R.id.r_perm_all);
        r_permissions_select_label = view.findViewById(R.id.r_permissions_select_label);
        permissions_list_layout = view.findViewById(R.id.permissions_list_layout);


        // Add validation watchers
        r_name_input.addTextChangedListener(fw.text_watcher);
        r_username_input.addTextChangedListener(fw.text_watcher);
        r_password_input.addTextChangedListener(fw.text_watcher);
        r_detail_input.addTextChangedListener(fw.text_watcher);
        r_active_input.setOnCheckedChangeListener(fw.switch_watcher);

        // Create error fields list
        error_fields = new HashMap<>();
        permission_switches = new HashMap<>();
        error_fields.put("r_name", r_name_input);
        error_fields.put("r_username", r_username_input);
        error_fields.put("r_password", r_password_input);

        // Load residents relation types and create adapter
        r_relation_type_list = new ArrayList<>();
        r_relation_id_list = new ArrayList<>();
        // Both lists are filled in the same order, so a spinner position indexes either list and
        // also the list returned by getResidentRelations.
        for (int relation_id : app.static_data.getResidentRelations()) {
            r_relation_id_list.add(relation_id);
            // Each relation id needs a string resource named "resident_relation_<id>"; a missing
            // one gives identifier 0 and getString throws.
            r_relation_type_list.add(getString(getResources().getIdentifier("resident_relation_"+relation_id, "string", app.getPackageName())));
        }

        // Load adapter in to relations spinner
        r_relation_adapter = new ArrayAdapter<>(view.getContext(),
                android.R.layout.simple_spinner_item, r_relation_type_list);
        r_relation_adapter.setDropDownViewResource
                (android.R.layout.simple_spinner_dropdown_item);
        r_relation_spinner.setAdapter(r_relation_adapter);
        // The position must be less than the number of relations; with fewer than eight entries
        // position 7 is out of range.
        r_relation_spinner.setSelection(selected_relation);

        // On click on the relation field should open the spinner
        r_relation_field.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                r_relation_spinner.performClick();

            }
        });

        // On spinner value changed
        r_relation_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selected_relation = position;
                r_relation_field.setText(r_relation_type_list.get(position));
                // Counts as a form change even when the spinner fires its initial selection.
                fw.controlChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                fw.controlChanged();
            }
        });

        // Keys here must match the field names in a server error object; httpReplySaveUser
        // dereferences the lookup without a null check.
        error_fields.put("r_relation", r_relation_field);
        error_fields.put("r_detail", r_detail_input);
        error_fields.put("r_active", r_active_input);

        // If has_all_perms is true then show options
        if (app.user.has_all_perms) {
            r_perm_all.setVisibility(View.VISIBLE);
            r_permissions_select_label.setVisibility(View.VISIBLE);
            r_perm_all.setOnCheckedChangeListener(fw.switch_watcher);
        }

        // Add permission list switches to layout
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        LinearLayout.LayoutParams layout_params
                = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layout_params.setMargins(0, 0, 0, px);
        Switch perm_switch;
        try {
            // One switch per permission the current user may grant. The tag "r_perm_<id>" is how
            // the switch is found again after a record loads.
            for(int i = 0; i < app.user.permission_list.length(); i++) {
                int perm_id = app.user.permission_list.getInt(i);
                String perm_id_str = String.valueOf(perm_id);

                // If the user has_all_permissions or the user is allowed to grant the
                // permission
                if (app.user.has_all_perms || app.user.granted_perms.contains(perm_id)) {
                    // Create new permission switch
                    perm_switch = new Switch(activity);
                    perm_switch.setOnCheckedChangeListener(fw.switch_watcher); // Add watcher
                    perm_switch.setLayoutParams(layout_params);
                    // Needs a string resource "resident_permission_<id>" for every permission id
                    // that gets a switch.
                    int perm_name_resource_id = getResources().getIdentifier("resident_permission_" + perm_id_str, "string", app.getPackageName());
                    perm_switch.setText(getString(perm_name_resource_id));
                    String switch_tag = "r_perm_" + perm_id_str;
                    perm_switch.setTag(switch_tag);
                    permissions_list_layout.addView(perm_switch);
                    permission_switches.put(perm_id, perm_switch);
                }
            }
        } catch (JSONException e) {

        }

        // If r_id is not 0 then get record
        if (r_id != 0){
            // In edit mode the password field is hidden and cleared errors skip it; fw.init runs
            // after the record has been filled in.
            r_password_layout.setVisibility(View.GONE); // No Password for editing
            getRecord();
        } else {
            // Init form watcher
            fw.init();
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first so items inflated by fragments lower in the stack are not
        // shown twice.
        menu.clear(); // Prevent duplicate action bar items
        super.onCreateOptionsMenu(menu, inflater);
        options_menu = menu;
        // Inflate menu
        inflater.inflate(R.menu.vehicle_menu, options_menu);

        // Disable save
        MenuItem menu_save = options_menu.findItem(R.id.menu_save);
        // Save starts disabled; formChanged enables it after the first edit.
        menu_save.setEnabled(false); // Disable button
        menu_save.getIcon().setTint(getResources().getColor(R.color.action_menu_save_disabled)); // Set disabled colour
        menu_save.setVisible(true); // Show button
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Get the input method manager
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Activity.INPUT_METHOD_SERVICE);

        switch (item.getItemId()) {
            case R.id.menu_save:
                // Close keyboard if open
                if (activity.getCurrentFocus() != null){
                    imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
                }
                saveUser();
                break;
        }
        return false;
    }

    /**
     * Called by the form watcher when form values have changed.
     */
    private void formChanged(){
        // Runs only on the first change; options_menu must already be set by onCreateOptionsMenu.
        if (! ((MainActivity) getActivity()).form_has_changed){
            // Form value has changed so set to true
            ((MainActivity) getActivity()).form_has_changed = true;
            // Enable save menu button
            MenuItem menu_save = options_menu.findItem(R.id.menu_save);
            menu_save.setEnabled(true); // Enable button
            menu_save.getIcon().setTint(getResources().getColor(R.color.action_menu_save)); // Set enabled colour
        }
    }

    // Server interface functions

    // Get system user record
    private void getRecord(){
        // Show the progress spinner, and hide the form
        ((MainActivity) getActivity()).showProgress(true, form_layout, progress);

        HashMap<String, String> data = new HashMap<>();
        data.put("user_id", String.valueOf(r_id));
        app.server.httpPostRequest(activity, "get_user", data, new Server.HttpReplyCallbackInterface() {
            @Override
            public void httpReplyReceived(JSONObject response) throws JSONException {
                httpReplyGetRecord(response);
            }
        });
    }
    /**
     * Errors at either level (response "res" or data "res") show a non-cancelable alert whose OK
     * button leaves the form.
     */
    public void httpReplyGetRecord(JSONObject response) throws JSONException {

        // Hide the progress spinner, and show the form
        ((MainActivity) getActivity()).showProgress(false, form_layout, progress);

        // Check for success
        if (response.getBoolean("res") == false) {
            // Display error
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setCancelable(false);
            builder.setTitle(R.string.error_alert_title);
            String msg = response.getString("msg");
            builder.setMessage(msg);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Dismiss Alert and pop back from fragment
                    ((MainActivity) getActivity()).popBackStackImmediate();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            // Get JSON Object data
            JSONObject data = response.getJSONObject("data");
            // Copies the record into the inputs, then calls fw.init so the loaded values do not
            // count as edits.
            if (data.getBoolean("res")) {
                // Get JSON Object record
                JSONObject record = data.getJSONObject("record");
                String r_name = record.getString("r_name");
                String r_username = record.getString("r_username");
                int r_relation = record.getInt("r_relation");
                String r_detail = record.getString("r_detail");
                int r_active = record.getInt("r_active");
                String r_perms = record.getString("r_perms");
                // Calculate relation index, falling back to the first entry if not found
                int r_relation_index = 0;
                boolean relation_found = false;
                // Maps the stored relation id to its spinner position. An unknown id selects the
                // first entry.
                for (int relation_id : app.static_data.getResidentRelations()) {
                    if (relation_id == r_relation) {
                        relation_found = true;
                        break;
                    }
                    r_relation_index++;
                }
                if (!relation_found) {
                    r_relation_index = 0;
                }

                // Set record to inputs
                r_name_input.setText(r_name);
                r_username_input.setText(r_username);
                r_relation_spinner.setSelection(r_relation_index);
                r_detail_input.setText(r_detail);
                r_active_input.setChecked(r_active == 1);

                // Null all permission inputs
                r_perm_all.setChecked(false);
                Switch user_perm_switch;
                for(int i = 0; i < app.user.permission_list.length(); i++) {
                    int perm_id = app.user.permission_list.getInt(i);
                    String perm_id_str = String.valueOf(perm_id);
                    String switch_tag = "r_perm_" + perm_id_str;
                    user_perm_switch = getView().findViewWithTag(switch_tag);
                    // Only permissions the user may grant have a switch
                    if (user_perm_switch != null) {
                        user_perm_switch.setChecked(false);
                    }
                }

                // If r_perms is "ALL" then check r_perm_all (only if the current user has all perms)
                if (r_perms.equals("ALL")) {
                    if (app.user.has_all_perms) {
                        r_perm_all.setChecked(true);
                    }
                } else {
                    JSONArray perms_array = new JSONArray(r_perms);
                    int perm_id;
                    Switch perm_switch;
                    for (int j = 0; j < perms_array.length(); j++) {
                        perm_id = perms_array.getInt(j);
                        String perm_id_str = String.valueOf(perm_id);
                        // If perm_switches contains the perm_id as a key
                        if (permission_switches.containsKey(perm_id)) {
                            String switch_tag = "r_perm_" + perm_id_str;
                            perm_switch = getView().findViewWithTag(switch_tag);
                            perm_switch.setChecked(true);
                        }
                    }
                }

                // Store values
                fw.init();
            } else {
                // Display error
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setCancelable(false);
                builder.setTitle(R.string.error_alert_title);
                String msg = data.getString("msg");
                builder.setMessage(msg);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismiss Alert and pop back from fragment
                        ((MainActivity) getActivity()).popBackStackImmediate();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    // Save user
    private void saveUser(){
        // Show the progress spinner, and hide the form
        ((MainActivity) getActivity()).showProgress(true, form_layout, progress);

        // Clear errors
        main_error.setText(null);
        r_name_input.setError(null);
        r_username_input.setError(null);
        if (r_id == 0) {
            r_password_input.setError(null);
        }
        r_relation_field.setError(null);
        r_detail_input.setError(null);
        r_active_input.setError(null);

        HashMap<String, String> data = new HashMap<>();
        data.put("r_name", r_name_input.getText().toString());
        data.put("r_username", r_username_input.getText().toString());
        if (r_id == 0) {
            // If the r_id is 0 (Add Mode) then include the password
            data.put("r_password", r_password_input.getText().toString());
        }
        // Turns the spinner position back into a relation id, e.g. position 2 sends
        // getResidentRelations().get(2).
        int selected_relation = r_relation_spinner.getSelectedItemPosition();
        data.put("r_relation", String.valueOf(app.static_data.getResidentRelations().get(selected_relation)));
        data.put("r_detail", r_detail_input.getText().toString());
        // The server receives "Y"/"N" for active status, but the record is read back as the
        // integer 1 or 0.
        data.put("r_active", r_active_input.isChecked() ? "Y" : "N");

        // Determine permissions
        // If user has r_perm_all and it is checked
        if (app.user.has_all_perms && r_perm_all.isChecked()) {
            // Set r_perm_all to 1
            data.put("r_perm_all", "1");
        }
        // add r_perm* key/values to data
        for (int key: permission_switches.keySet()) {
            if (permission_switches.get(key).isChecked()) {
                // Only checked permissions are sent, under the key "r_perm<id>" with no
                // underscore; unchecked ones are left out entirely.
                data.put("r_perm" + String.valueOf(key), "1");
            }
        }

        String web_service;
        if (r_id != 0){
            // Add user ID to data and set web service
            data.put("user_id", String.valueOf(r_id));
            web_service = "edit_user";
        } else {
            // Set add user web service
            web_service = "add_user";
        }

        app.server.httpPostRequest(activity, web_service, data, new Server.HttpReplyCallbackInterface() {
            @Override
            public void httpReplyReceived(JSONObject response) throws JSONException {
                httpReplySaveUser(response);
            }
        });
    }
    public void httpReplySaveUser(JSONObject response) throws JSONException {
        // Hide the progress spinner, and show the form
        ((MainActivity) getActivity()).showProgress(false, form_layout, progress);

        // Check for success
        if (response.getBoolean("res") == false) {
            // Display error
            main_error.setText(response.getString("msg"));
        } else {
            // Get JSON Object data
            JSONObject data = response.getJSONObject("data");
            if (data.getBoolean("res") == false) {
                // If msg is an object of field errors
                if (data.get("msg") instanceof JSONObject) {
                    // Set all errors
                    JSONObject errors = data.getJSONObject("msg");
                    Iterator<String> keys = errors.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        error_fields.get(key).setError(errors.getString(key));
                    }
                } else {
                    // Display error
                    String msg = data.getString("msg");
                    main_error.setText(msg);
                }
            } else {
                // Bar type text
                String bar_text;
                if (r_id == 0) {
                    bar_text = getResources().getString(R.string.banner_record_added);
                } else {
                    bar_text = getResources().getString(R.string.banner_changes_saved);
                }
                // Display bar
                ((MainActivity) getActivity()).showNotificationBanner("success", bar_text);
                // Handle updating components
                AppCompatActivity thisActivity = (AppCompatActivity) activity;
                // Both branches assume the "system_users" fragment is in the manager, and editing
                // also needs "system_user_options"; the lookups are cast without a null check.
                if (r_id == 0) {
                    // User was added. Update user list then pop back.
                    SystemUsersFragment systemUsersFragment = (SystemUsersFragment) thisActivity.getSupportFragmentManager().findFragmentByTag("system_users");
                    systemUsersFragment.needs_reload = true;
                    // The list is already on the stack, so onResume is called directly to trigger
                    // its reload.
                    systemUsersFragment.onResume(); // Call onResume() as it is already in the stack

                    // Pop back from adding user
                    thisActivity.getSupportFragmentManager().popBackStackImmediate();
                } else {
                    // User was edited. Update the user list and options and then pop back
                    // Tell users list that it needs to reload
                    SystemUsersFragment systemUsersFragment = (SystemUsersFragment) thisActivity.getSupportFragmentManager().findFragmentByTag("system_users");
                    systemUsersFragment.needs_reload = true;
                    systemUsersFragment.onResume();

                    // Update options and title
                    SystemUserOptionsFragment systemUserOptionsFragment = (SystemUserOptionsFragment) thisActivity.getSupportFragmentManager().findFragmentByTag("system_user_options");
                    // Passes the saved name back so the options screen title matches after
                    // popping.
                    systemUserOptionsFragment.r_name = r_name_input.getText().toString();
                    systemUserOptionsFragment.onResume();

                    // Pop back from editing user
                    thisActivity.getSupportFragmentManager().popBackStackImmediate();
                }
            }
        }
    }
}

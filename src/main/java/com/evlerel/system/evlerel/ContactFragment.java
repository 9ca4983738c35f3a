/*
 * Shows a form to view, add, edit, delete or mark as primary a single contact entry of one type
 * (phone, mobile, email or other), identified by the type code and the id passed through
 * newInstance. onCreateView builds the form, gates editing on permission 300, and either loads the
 * record from the server (nonzero id) or starts empty. The attached FormWatcher reports edits to
 * formChanged, which enables the Save menu item and sets the activity-wide form_has_changed flag.
 * Each server action follows the same pattern: show progress, post params, then a reply handler
 * checks an outer and an inner "res" flag. On success the handler flags the "contacts" fragment
 * for reload and pops back.
 */
package com.evlerel.system.evlerel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputType;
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
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects to be hosted by MainActivity, whose form_has_changed, showProgress,
 * showNotificationBanner and popBackStackImmediate it calls directly after casting getActivity().
 */
public class ContactFragment extends Fragment {

    private static final String TAG = "ContactFragment";
    /**
     * Bundle keys under which newInstance stores the type code and record id, read back in
     * onCreateView.
     */
    private static final String arg_con_type = "arg_con_type";
    private static final String arg_con_id = "arg_con_id";
    /**
     * Shared libphonenumber instance, used to parse a loaded phone value and reformat it in
     * national style.
     */
    PhoneNumberUtil phone_util = PhoneNumberUtil.getInstance();

    public ContactFragment() {}

    /**
     * Use this factory instead of the empty constructor so the type and id survive fragment
     * recreation via the arguments Bundle; con_id 0 means a new contact.
     */
    public static ContactFragment newInstance(String con_type, int con_id){
        ContactFragment f = new ContactFragment();
        Bundle b = new Bundle();
        b.putString(arg_con_type, con_type);
        b.putInt(arg_con_id, con_id);
        f.setArguments(b);
        return f;
    }

    private App app;
    private Activity activity;
    /**
     * Type code such as "P", "M" or "E"; it picks resource names, input type and whether the value
     * is reduced to digits on save.
     */
    private String con_type;
    /**
     * 0 for a new contact; any other value selects load-on-open, the edit_contact endpoint and the
     * Delete item.
     */
    private int con_id;

    private ProgressBar progress;
    private ScrollView scrollview;
    private LinearLayout form_layout;
    private TextView perm_note;
    private TextView main_error;
    private TextView primary_hint;
    private EditText con_value_input, con_desc_input;

    /**
     * Maps server form-error keys ("con_value", "con_desc") to the input that shows that error in
     * httpReplySaveContact.
     */
    private HashMap<String, TextView> error_fields;

    /**
     * Assigned in onCreateOptionsMenu, so they are null until the options menu has been created.
     */
    private MenuItem menu_save;
    private MenuItem menu_delete;
    private MenuItem menu_set_primary;

    /**
     * Every text change in either input reaches formChanged through this callback.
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
        // Cached once here because the server client, user permissions and the user's country in
        // r_data_vars are all read through App.
        app = (App) getActivity().getApplication();
        activity = getActivity();

        setHasOptionsMenu(true);
    }

    @Override
    public void onStop(){
        // Clears the shared unsaved-changes flag when the fragment stops, so a stale flag does not
        // carry over to the next screen.
        super.onStop();
        ((MainActivity)getActivity()).form_has_changed = false;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Resource name is built from the type, e.g. con_type "P" looks up string
        // "contact_type_P"; the title is set again here because another screen may have changed it
        // while this one was hidden.
        int id = getResources().getIdentifier("contact_type_" + con_type, "string", app.getPackageName());
        activity.setTitle(getString(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Arguments are read here rather than in onCreate, so con_type and con_id are only valid
        // once the view has been created.
        con_type = getArguments().getString(arg_con_type);
        con_id = getArguments().getInt(arg_con_id);

        int type_string_id = getResources().getIdentifier("contact_type_" + con_type, "string", app.getPackageName());
        activity.setTitle(getString(type_string_id));
        // Field label resource follows the same pattern, e.g. "contact_field_label_E" for email.
        int label_id = getResources().getIdentifier("contact_field_label_" + con_type, "string", app.getPackageName());
        String label = getString(label_id);

        View v = inflater.inflate(R.layout.fragment_contact, container, false);
        progress = v.findViewById(R.id.progress);
        scrollview = v.findViewById(R.id.scroll_view);
        form_layout = v.findViewById(R.id.form_layout);
        perm_note = v.findViewById(R.id.perm_note);
        main_error = v.findViewById(R.id.main_error);
        primary_hint = v.findViewById(R.id.primary_hint);

        con_value_input = v.findViewById(R.id.con_value_input);
        con_desc_input = v.findViewById(R.id.con_desc_input);

        // 300 is the permission that allows editing contacts
        if(!app.user.granted_perms.contains(300)) {
            perm_note.setText(R.string.contact_no_permission);
            perm_note.setVisibility(View.VISIBLE);
        }else{
            perm_note.setVisibility(View.GONE);
        }

        error_fields = new HashMap<>();

        TextInputLayout con_value_layout = v.findViewById(R.id.con_value_layout);
        con_value_layout.setHint(label);
        // Keys match the field names the server uses in its per-field error object.
        error_fields.put("con_value", con_value_input);
        con_value_input.addTextChangedListener(fw.text_watcher);

        con_desc_input.addTextChangedListener(fw.text_watcher);
        // Phone and mobile get a phone keypad plus live formatting for the user's country; email
        // gets an email keyboard; any other type keeps the layout's input type.
        if(con_type.equals("P")
            || con_type.equals("M")){
            con_value_input.setInputType(InputType.TYPE_CLASS_PHONE);
            con_value_input.addTextChangedListener(new PhoneNumberFormattingTextWatcher(app.user.r_data_vars.get("country")));
        }else if(con_type.equals("E")){
            con_value_input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }
        error_fields.put("con_desc", con_desc_input);

        // Without permission 300 the inputs are not focusable, so the form is view-only.
        if(!app.user.granted_perms.contains(300)) {
            con_value_input.setFocusable(false);
            con_desc_input.setFocusable(false);
        }

        // For a new contact the watcher starts at once; for an existing one fw.init() waits until
        // httpReplyGetRecord has filled the fields.
        if(con_id != 0){
            getRecord();
        }else {
            fw.init();
        }
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears any items left by the activity or a previous fragment before inflating this
        // screen's menu.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.contact_menu, menu);

        menu_set_primary = menu.findItem(R.id.menu_set_primary);
        menu_set_primary.getIcon().setTint(getResources().getColor(R.color.contact_primary));
        menu_delete = menu.findItem(R.id.menu_delete);
        menu_delete.getIcon().setTint(getResources().getColor(R.color.action_menu_delete));
        menu_save = menu.findItem(R.id.menu_save);
        // Save starts disabled and greyed; formChanged enables it and switches its tint on the
        // first edit.
        menu_save.setEnabled(false);
        menu_save.getIcon().setTint(getResources().getColor(R.color.action_menu_save_disabled));

        // Delete needs both an existing record and permission 300; Set primary stays hidden here
        // and is revealed only by httpReplyGetRecord.
        if(con_id != 0 && app.user.granted_perms.contains(300)){
            menu_delete.setVisible(true);
        }

        if(app.user.granted_perms.contains(300)){
            menu_save.setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        int item_id = item.getItemId();
        if(item_id == R.id.menu_save) {
            saveContact();

        } else if(item_id == R.id.menu_delete) {
            // Asks for confirmation first; the destructive action sits on the negative button,
            // tinted red, and Cancel on the positive one, tinted blue.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setCancelable(true);
            builder.setTitle(R.string.generic_confirm_title);
            builder.setMessage(R.string.confirm_delete_contact_msg);
            builder.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteContact();
                }
            });
            builder.setPositiveButton(android.R.string.cancel, null);
            AlertDialog dialog = builder.create();
            dialog.show();
            // Button colors are applied after show(), because an AlertDialog creates its buttons
            // only when shown.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.alert_button_red));
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.alert_button_blue));

        } else if(item_id == R.id.menu_set_primary) {
            AlertDialog.Builder primary_builder = new AlertDialog.Builder(getContext());
            primary_builder.setCancelable(true);
            primary_builder.setTitle(R.string.generic_confirm_title);
            primary_builder.setMessage(R.string.confirm_set_primary_contact_msg);
            primary_builder.setNegativeButton(R.string.make_primary, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setPrimaryContact();
                }
            });
            primary_builder.setPositiveButton(android.R.string.cancel, null);
            AlertDialog primary_dialog = primary_builder.create();
            primary_dialog.show();
            primary_dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.alert_button_red));
            primary_dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.alert_button_blue));
        }
        // Always reports the item as unhandled, after starting the matching action.
        return false;
    }

    /**
     * Runs the enable-and-tint step only on the first edit, since later edits find
     * form_has_changed already true.
     */
    private void formChanged(){
        if(!((MainActivity)getActivity()).form_has_changed){
            ((MainActivity)getActivity()).form_has_changed = true;
            menu_save.setEnabled(true);
            menu_save.getIcon().setTint(getResources().getColor(R.color.action_menu_save));
        }
    }

    /**
     * Hides the form behind the progress bar while the record is fetched; httpReplyGetRecord
     * restores it.
     */
    private void getRecord(){
        ((MainActivity)getActivity()).showProgress(true, form_layout, progress);
        HashMap<String, String> params = new HashMap<>();
        params.put("con_id", String.valueOf(con_id));
        app.server.httpPostRequest(activity, "contact", params, new Server.HttpReplyCallbackInterface() {
            @Override
            public void httpReplyReceived(JSONObject reply) throws JSONException {
                httpReplyGetRecord(reply);
            }
        });
    }
    /**
     * The reply has two levels: the outer "res" reports the request itself, and "data.res" reports
     * the operation; on success the fields are in data.record.
     */
    public void httpReplyGetRecord(JSONObject reply) throws JSONException {
        ((MainActivity)getActivity()).showProgress(false, form_layout, progress);
        // A load failure at either level shows a non-cancelable alert whose OK button pops back,
        // since the form cannot be used without its record.
        if(!reply.getBoolean("res")){
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setCancelable(false);
            builder.setTitle(R.string.error_alert_title);
            builder.setMessage(reply.getString("msg"));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((MainActivity)getActivity()).popBackStackImmediate();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }else {
            reply = reply.getJSONObject("data");
            if (!reply.getBoolean("res")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setCancelable(false);
                builder.setTitle(R.string.error_alert_title);
                builder.setMessage(reply.getString("msg"));
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((MainActivity)getActivity()).popBackStackImmediate();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                reply = reply.getJSONObject("record");
                String con_value = reply.getString("con_value");

                // Non-phone values are shown as stored; phone values are parsed with the user's
                // country as default region and shown in national format.
                if(!con_type.equals("P")
                  && !con_type.equals("M")){
                    con_value_input.setText(con_value);
                }else{
                    try {
                        Phonenumber.PhoneNumber pn = phone_util.parse(con_value, app.user.r_data_vars.get("country"));
                        con_value = phone_util.format(pn, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                        con_value_input.setText(con_value);
                    } catch (NumberParseException e) {
                        con_value_input.setText(con_value);
                    }
                }

                con_desc_input.setText(reply.getString("con_desc"));

                // A con_primary of 0 means the record is not the primary contact; any other value
                // shows the "is primary" hint.
                int con_primary = reply.getInt("con_primary");
                primary_hint.setVisibility(View.VISIBLE);
                // Set-primary is offered only when this record is not primary and the user holds
                // permission 300; without it such a record shows no hint, and a primary one says so.
                if(con_primary == 0 && app.user.granted_perms.contains(300)){
                    menu_set_primary.setVisible(true);
                    primary_hint.setText(R.string.contact_set_primary_hint);
                }else if(con_primary == 0){
                    primary_hint.setVisibility(View.GONE);
                }else{
                    primary_hint.setText(R.string.contact_is_primary_hint);
                }

                // Called only after all fields hold the loaded values.
                fw.init();
            }
        }
    }

    /**
     * Clears the previous general and field errors before sending, so only errors from this reply
     * are shown.
     */
    private void saveContact(){
        ((MainActivity)getActivity()).showProgress(true, form_layout, progress);

        main_error.setText(null);
        main_error.setVisibility(View.GONE);
        con_value_input.setError(null);
        con_desc_input.setError(null);

        String con_value = con_value_input.getText().toString();
        // Phone numbers are sent as digits only
        if(!con_type.equals("E")){
            // Every type except "E" is sent as digits only, e.g. "(012) 345-67 89" becomes
            // "0123456789"; a leading "+" is dropped as well.
            con_value = con_value.replaceAll("[^0-9]", "");
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("con_type", con_type);
        params.put("con_value", con_value);
        params.put("con_desc", con_desc_input.getText().toString());

        // A new contact (con_id 0) posts to add_contact without an id; an existing one adds con_id
        // and posts to edit_contact.
        String url = "add_contact";
        if(con_id != 0) {
            params.put("con_id", String.valueOf(con_id));
            url = "edit_contact";
        }

        app.server.httpPostRequest(activity, url, params, new Server.HttpReplyCallbackInterface() {
            @Override
            public void httpReplyReceived(JSONObject reply) throws JSONException {
                httpReplySaveContact(reply);
            }
        });
    }
    public void httpReplySaveContact(JSONObject reply) throws JSONException {
        ((MainActivity)getActivity()).showProgress(false, form_layout, progress);
        // A request-level failure shows its message in main_error and leaves the form open for
        // another try.
        if(!reply.getBoolean("res")){
            main_error.setText(reply.getString("msg"));
            main_error.setVisibility(View.VISIBLE);
        }else {
            reply = reply.getJSONObject("data");
            if (!reply.getBoolean("res")) {
                // "msg" is either an object of per-field errors, each set on the input named by
                // its key in error_fields, or a plain string shown in main_error.
                if(reply.get("msg") instanceof JSONObject) {
                    JSONObject form_errors = reply.getJSONObject("msg");
                    Iterator<String> iter = form_errors.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        error_fields.get(key).setError(form_errors.getString(key));
                    }
                }else{
                    String error_msg = reply.getString("msg");
                    main_error.setText(error_msg);
                    main_error.setVisibility(View.VISIBLE);
                }
            } else {

                String banner_msg;
                // The banner text depends on whether this was an add or an edit, again decided by
                // con_id.
                if (con_id == 0) {
                    banner_msg = getResources().getString(R.string.banner_contact_added);
                } else {
                    banner_msg = getResources().getString(R.string.banner_changes_saved);
                }
                ((MainActivity)getActivity()).showNotificationBanner("success", banner_msg);
                AppCompatActivity a = (AppCompatActivity) activity;
                // Marks the list fragment tagged "contacts" for reload and calls its onResume so
                // it refreshes before this screen is popped.
                ContactsFragment cf = (ContactsFragment) a.getSupportFragmentManager().findFragmentByTag("contacts");
                cf.needs_reload = true;
                cf.onResume();
                // Popping immediately returns to the list that was just told to reload.
                a.getSupportFragmentManager().popBackStackImmediate();
            }
        }
    }

    /**
     * Sends the type with the id; the reply handler shares the two-level check used by save, but
     * its inner "msg" is always shown as one string.
     */
    private void deleteContact(){
        ((MainActivity)getActivity()).showProgress(true, form_layout, progress);

        main_error.setText(null);
        main_error.setVisibility(View.GONE);
        con_value_input.setError(null);
        con_desc_input.setError(null);

        HashMap<String, String> params = new HashMap<>();
        params.put("con_type", con_type);
        params.put("con_id", String.valueOf(con_id));

        app.server.httpPostRequest(activity, "delete_contact", params, new Server.HttpReplyCallbackInterface() {
            @Override
            public void httpReplyReceived(JSONObject reply) throws JSONException {
                httpReplyDeleteContact(reply);
            }
        });
    }
    /**
     * On success it banners the deletion, reloads the contacts list and pops back, the same way a
     * save does.
     */
    public void httpReplyDeleteContact(JSONObject reply) throws JSONException {
        ((MainActivity)getActivity()).showProgress(false, form_layout, progress);
        if(!reply.getBoolean("res")){
            main_error.setText(reply.getString("msg"));
            main_error.setVisibility(View.VISIBLE);
        }else {
            reply = reply.getJSONObject("data");
            if (!reply.getBoolean("res")) {
                String error_msg = reply.getString("msg");
                main_error.setText(error_msg);
                main_error.setVisibility(View.VISIBLE);
            } else {
                String banner_msg;
                banner_msg = getResources().getString(R.string.banner_contact_deleted);
                ((MainActivity)getActivity()).showNotificationBanner("success", banner_msg);
                AppCompatActivity a = (AppCompatActivity) activity;
                ContactsFragment cf = (ContactsFragment) a.getSupportFragmentManager().findFragmentByTag("contacts");
                cf.needs_reload = true;
                cf.onResume();
                a.getSupportFragmentManager().popBackStackImmediate();
            }
        }
    }

    /**
     * Only the id is sent; this action is reachable only from the Set primary item, which
     * httpReplyGetRecord shows for a loaded non-primary record when permission 300 is held.
     */
    private void setPrimaryContact(){
        ((MainActivity)getActivity()).showProgress(true, form_layout, progress);

        main_error.setText(null);
        main_error.setVisibility(View.GONE);
        con_value_input.setError(null);
        con_desc_input.setError(null);

        HashMap<String, String> params = new HashMap<>();
        params.put("con_id", String.valueOf(con_id));

        app.server.httpPostRequest(activity, "set_primary_contact", params, new Server.HttpReplyCallbackInterface() {
            @Override
            public void httpReplyReceived(JSONObject reply) throws JSONException {
                httpReplySetPrimaryContact(reply);
            }
        });
    }
    /**
     * Reply handling matches httpReplyDeleteContact, including refreshing the contacts list so the
     * new primary is shown there.
     */
    public void httpReplySetPrimaryContact(JSONObject reply) throws JSONException {
        ((MainActivity)getActivity()).showProgress(false, form_layout, progress);
        if(!reply.getBoolean("res")){
            main_error.setText(reply.getString("msg"));
            main_error.setVisibility(View.VISIBLE);
        }else {
            reply = reply.getJSONObject("data");
            if (!reply.getBoolean("res")) {
                String error_msg = reply.getString("msg");
                main_error.setText(error_msg);
                main_error.setVisibility(View.VISIBLE);
            } else {
                String banner_msg;
                banner_msg = getResources().getString(R.string.banner_contact_primary);
                ((MainActivity)getActivity()).showNotificationBanner("success", banner_msg);
                AppCompatActivity a = (AppCompatActivity) activity;
                ContactsFragment cf = (ContactsFragment) a.getSupportFragmentManager().findFragmentByTag("contacts");
                cf.needs_reload = true;
                cf.onResume();
                a.getSupportFragmentManager().popBackStackImmediate();
            }
        }
    }
}

package com.evlerel.system.evlerel;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form screen that edits one account setting, chosen by the "section" argument: username,
 * password, call_in, call_restrictions, directory or my_photo. Any other value leaves
 * section_layout null, so onCreateView throws when it makes the layout visible.
 */
public class AccountEditFragment extends Fragment {

    private static final String TAG = "AccountEditFragment";

    private static final String arg_section = "section";

    // required parent activity and App objects
    private Activity activity;
    private App app;

    // variables to enable/disable/re-enable form elements when processing
    private LinearLayout form_layout;
    private ProgressBar progress_bar;
    private Menu options_menu;

    // variables for layout and error fields
    private LinearLayout section_layout;
    private TextView permNote;
    private TextView main_error;

    // variables set based on provided section
    private String section;
    private String title;
    private HashMap<String, TextView> error_fields;

    // form elements
    private EditText new_username_input;
    private EditText current_password_input;
    private EditText new_password_input;
    private EditText confirm_new_password_input;
    private EditText call_in_input;
    private EditText call_restrictions_input;
    private SwitchMaterial directory_list_input;
    private EditText directory_contact_input;
    private TextView my_photo_hint;
    private ImageView my_photo_image_view;
    private Button browse_photos_btn;

    /**
     * The section string must match one of the literals compared in onCreateView and saveChanges.
     * AccountFragment passes exactly those six.
     */
    public static AccountEditFragment newInstance(String section) {
        AccountEditFragment fragment = new AccountEditFragment();
        Bundle args = new Bundle();
        args.putString(AccountEditFragment.arg_section, section);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host application class to be App. getActivity() is non-null here
        // because onCreate runs while the fragment is attached.
        app = (App) Objects.requireNonNull(getActivity()).getApplication();
        activity = getActivity();
        setHasOptionsMenu(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        ((MainActivity) Objects.requireNonNull(getActivity())).form_has_changed = false;
    }

    @Override
    public void onResume() {
        // Set the title for this fragment
        super.onResume();
        // title is set in onCreateView, which runs after onCreate and before onResume, so it is
        // already filled in when the screen returns from the back stack.
        activity.setTitle(title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        // Get the provided arguments and select the right layout
        section = getArguments().getString(arg_section);

        // Inflate view
        view = inflater.inflate(R.layout.fragment_account_edit, container, false);

        // Get the shared view elements
        permNote = view.findViewById(R.id.permNote);
        main_error = view.findViewById(R.id.main_error);
        progress_bar = view.findViewById(R.id.progress);
        form_layout = view.findViewById(R.id.form_layout);

        // Create error fields map
        error_fields = new HashMap<>();

        // Prepare based on section
        if (section.equals("username")) {
            // Set title
            title = getString(R.string.edit_account_title_username);

            // Assign the section layout, form elements
            section_layout = view.findViewById(R.id.section_username);
            new_username_input = view.findViewById(R.id.new_username_input);

            // Add text-changed listeners for form watching
            new_username_input.addTextChangedListener(fw.text_watcher);

            // Set error field
            error_fields.put("new_username", new_username_input);

            // Initialize the formWatcher and store origin form values
            fw.init();
        } else if (section.equals("password")) {

            // Set title
            title = getString(R.string.edit_account_title_password);

            // Assign the section layout, form elements
            section_layout = view.findViewById(R.id.section_password);
            current_password_input = view.findViewById(R.id.current_password_input);
            new_password_input = view.findViewById(R.id.new_password_input);
            confirm_new_password_input = view.findViewById(R.id.confirm_new_password_input);

            // Add text-changed listeners for form watching
            current_password_input.addTextChangedListener(fw.text_watcher);
            new_password_input.addTextChangedListener(fw.text_watcher);
            confirm_new_password_input.addTextChangedListener(fw.text_watcher);

            // Set error fields
            error_fields.put("current_password", current_password_input);
            error_fields.put("new_password", new_password_input);
            error_fields.put("confirm_new_password", confirm_new_password_input);

            // Initialize the formWatcher and store origin form values
            fw.init();
        } else if (section.equals("call_in")) {

            // Set title
            title = getString(R.string.edit_account_title_call_in);

            // Assign the section layout, form elements
            section_layout = view.findViewById(R.id.section_call_in);
            call_in_input = view.findViewById(R.id.call_in_input);

            // Add text-changed listeners for form watching
            call_in_input.addTextChangedListener(fw.text_watcher);

            // Set error field
            error_fields.put("rd_value", call_in_input);

            // Get the record
            getRecord();
        } else if (section.equals("call_restrictions")) {

            // Set title
            title = getString(R.string.edit_account_title_call_restrictions);

            // Assign the section layout, form elements
            section_layout = view.findViewById(R.id.section_call_restrictions);
            call_restrictions_input = view.findViewById(R.id.call_restrictions_input);

            // Add text-changed listeners for form watching
            call_restrictions_input.addTextChangedListener(fw.text_watcher);

            // Set error field
            error_fields.put("rd_value", call_restrictions_input);

            // Get the record
            getRecord();
        } else if (section.equals("directory")) {

            // Set title
            title = getString(R.string.edit_account_title_directory);

            // Assign the section layout, form elements
            section_layout = view.findViewById(R.id.section_directory);
            directory_list_input = view.findViewById(R.id.directory_list_input);
            directory_contact_input = view.findViewById(R.id.directory_contact_input);

            // Set directory switch state from record
            boolean is_listed = app.user.record.get("rd_list").equals("1");
            directory_list_input.setChecked(is_listed);
            // The switch state is set before the listener is attached, so loading the saved value
            // does not report a change.
            directory_list_input.setOnCheckedChangeListener(fw.switch_watcher);

            // Setup directory contact input
            directory_contact_input.setInputType(InputType.TYPE_CLASS_PHONE);
            // The formatter is added before the text is set, so the stored number is shown
            // formatted when it is loaded.
            directory_contact_input.addTextChangedListener(new PhoneNumberFormattingTextWatcher(app.user.r_data_vars.get("country")));

            // Set directory contact text from record
            directory_contact_input.setText(app.user.record.get("rd_contact"));

            // Add text-changed listeners for form watching
            directory_contact_input.addTextChangedListener(fw.text_watcher);

            // Set error field
            error_fields.put("rd_contact", directory_contact_input);

            // Initialize the formWatcher and store origin form values
            fw.init();
        } else if (section.equals("my_photo")) {

            // Set title
            title = getString(R.string.edit_account_title_my_photo);

            // Assign the section layout, form elements
            section_layout = view.findViewById(R.id.section_my_photo);
            my_photo_hint = view.findViewById(R.id.my_photo_hint);
            my_photo_image_view = view.findViewById(R.id.my_photo_image_view);
            browse_photos_btn = view.findViewById(R.id.browse_photos_btn);
            browse_photos_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkStoragePermission();
                }
            });
            // The photo section does not use the form watcher. Save is enabled only in
            // onActivityResult, after an image has been picked.
            getResidentPhoto();
        }

        // Update app bar title
        activity.setTitle(title);

        // Show layout
        section_layout.setVisibility(View.VISIBLE);

        // Return view
        return view;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // The menu is kept so formChanged can enable Save later. formChanged assumes the menu
        // already exists when the first change arrives.
        options_menu = menu;
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.account_edit_menu, menu);

        // Save stays disabled until the form changes
        MenuItem item = menu.findItem(R.id.menu_save);
        item.setEnabled(false);
        item.getIcon().setTint(getResources().getColor(R.color.action_menu_save_disabled));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.menu_save:
                saveChanges();
                break;
        }
        // Returns false even after handling Save, so the event also continues to the activity's
        // normal menu handling.
        return false;
    }

    // FormWatcher detected a change
    private void formChanged() {
        // Enable form save menu button based on form-changed state
        if (!((MainActivity) Objects.requireNonNull(getActivity())).form_has_changed) {
            // Form will have changed with this call
            ((MainActivity) Objects.requireNonNull(getActivity())).form_has_changed = true;

            // Enable the save menu button
            MenuItem item = options_menu.findItem(R.id.menu_save);
            item.setEnabled(true);
            item.getIcon().setTint(getResources().getColor(R.color.action_menu_save));
        }
    }

    private void getRecord() {
        // Show progress indicator and hide form
        ((MainActivity) getActivity()).showProgress(true, form_layout, progress_bar);

        // Add required API parameters
        HashMap<String, String> params = new HashMap<>();

        // Section-dependent parameters
        if (section.equals("call_in")) {
            // The rd_key "1" selects the call_in record and "2" selects call_restrictions.
            // saveChanges uses the same keys.
            params.put("rd_key", "1");
        } else {
            params.put("rd_key", "2");
        }

        // Make request
        app.server.httpPostRequest(activity, "resident_data", params, new Server.HttpReplyCallbackInterface() {
            @Override
            public void httpReplyReceived(JSONObject response) throws JSONException {
                // Handle response
                httpReplyGetRecord(response);
            }
        });
    }

    /**
     * The check has two layers: "res" on the outer response is the transport result, and
     * "data.res" is the API result. Either failure shows a dialog that closes the screen when OK
     * is pressed.
     */
    private void httpReplyGetRecord(JSONObject response) throws JSONException {
        // Hide progress indicator
        ((MainActivity) getActivity()).showProgress(false, form_layout, progress_bar);

        // Request failed
        if (!response.getBoolean("res")) {
            // One-button alert dialog box explaining error
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setCancelable(false);
            builder.setTitle(R.string.error_alert_title);
            builder.setMessage(response.getString("msg"));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Pop back stack on OK
                    ((MainActivity) getActivity()).popBackStackImmediate();
                }
            });
            builder.create().show();
        } else {
            // Check actual API response
            JSONObject response_data = response.getJSONObject("data");
            if (!response_data.getBoolean("res")) {
                // One-button alert dialog box explaining error
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setCancelable(false);
                builder.setTitle(R.string.error_alert_title);
                builder.setMessage(response_data.getString("msg"));
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Pop back stack on OK
                        ((MainActivity) getActivity()).popBackStackImmediate();
                    }
                });
                builder.create().show();
            } else {
                // Set input value based on section
                JSONObject record = response_data.getJSONObject("record");
                String input_str = record.getString("rd_value");
                if (section.equals("call_in")) {
                    call_in_input.setText(input_str);
                } else {
                    call_restrictions_input.setText(input_str);
                }

                // Initialize the formWatcher and store origin values
                fw.init();
            }
        }
    }

    private void getResidentPhoto() {
        // Show progress indicator
        ((MainActivity) Objects.requireNonNull(getActivity())).showProgress(true, form_layout, progress_bar);

        // Add required API parameters
        HashMap<String, String> params = new HashMap<>();

        // Make request
        app.server.httpPostRequest(activity, "resident_photo", params, new Server.HttpReplyCallbackInterface() {
            @Override
            public void httpReplyReceived(JSONObject response) throws JSONException {
                // Handle response
                httpReplyGetResidentPhoto(response);
            }
        });
    }

    private void httpReplyGetResidentPhoto(JSONObject response) throws JSONException {
        // Hide progress indicator
        ((MainActivity) Objects.requireNonNull(getActivity())).showProgress(false, form_layout, progress_bar);

        // Request failed
        if (!response.getBoolean("res")) {
            // One-button alert dialog box explaining error
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setCancelable(false);
            builder.setTitle(R.string.error_alert_title);
            builder.setMessage(response.getString("msg"));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Pop back stack on OK
                    ((MainActivity) Objects.requireNonNull(getActivity())).popBackStackImmediate();
                }
            });
            builder.create().show();
        } else {
            // Check actual API response
            JSONObject response_data = response.getJSONObject("data");
            if (!response_data.getBoolean("res")) {
                // One-button alert dialog box explaining error
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setCancelable(false);
                builder.setTitle(R.string.error_alert_title);
                builder.setMessage(response_data.getString("msg"));
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Pop back stack on OK
                        ((MainActivity) Objects.requireNonNull(getActivity())).popBackStackImmediate();
                    }
                });
                builder.create().show();
            } else {
                // Set my-photo only if one exists
                if (response_data.getBoolean("exists")) {
                    String my_photo_filename = response_data.getString("image");
                    String photo_url = app.config.get("s_images_url") + "/photos/" + app.user.record.get("r_c_id") + "/" + my_photo_filename;
                    // Load photo image into the image view
                    RequestOptions options = new RequestOptions()
                            .placeholder(R.drawable.default_placeholder)
                            .fitCenter();
                    Glide.with(this)
                            .load(photo_url)
                            .apply(options)
                            .into(my_photo_image_view);
                }
            }
        }
    }

    private void checkStoragePermission() {
        // When permission is already granted, the gallery opens directly. When a rationale should
        // be shown, an explanation dialog appears first and its OK makes the request.
        if ((ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // One-button alert dialog box explaining error
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setCancelable(false);
                builder.setTitle(R.string.error_alert_title);
                builder.setMessage(R.string.storage_permission_not_granted_msg);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 500);
                    }
                });
                builder.create().show();
            } else {
                // The request code 500 is not handled anywhere in this class, so granting the
                // permission does not open the gallery by itself; the user has to tap Browse
                // again.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 500);
            }
        } else {
            openGallery();
        }
    }

    private void openGallery() {
        Intent intent = new Intent();
        // The broad image type is set for ACTION_PICK, and EXTRA_MIME_TYPES limits the choice to
        // JPEG and PNG.
        intent.setType("image/*");
        // Mime types allowed
        final String[] mime_types = new String[]{"image/jpeg", "image/png"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mime_types);
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE);
    }

    /**
     * This value stays empty until a picture is picked. Save only becomes enabled after a pick, so
     * the upload should normally have a path.
     */
    private String new_photo_path = "";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Updated photo
        if (requestCode == PICK_IMAGE && resultCode == Activity.RESULT_OK) {
            Uri selectedImgURI = data.getData();

            // Query updated photo URI
            String[] filePathColumn = { MediaStore.Images.Media.DATA };
            // The picked URI is turned into a file path through the media DATA column, because the
            // upload later needs a File. A pick without a row or a path there gives no file, so it
            // is ignored.
            Cursor cursor = getContext().getContentResolver().query(selectedImgURI, filePathColumn, null, null, null);
            if (cursor == null) return;
            boolean has_row = cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String photo_path = has_row && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
            cursor.close();
            if (photo_path == null) return;

            // Load photo image into the image view
            Glide.with(this)
                    .load(photo_path)
                    .into(my_photo_image_view);

            // Show hint
            my_photo_hint.setVisibility(View.VISIBLE);

            // Set new photo path
            new_photo_path = photo_path;
            new_photo_selected = true;

            // Form has changed
            formChanged();
        }
    }

    public static final int PICK_IMAGE = 100;
    private boolean new_photo_selected = false;

    private void saveChanges() {
        // Show progress indicator
        ((MainActivity) Objects.requireNonNull(getActivity())).showProgress(true, form_layout, progress_bar);

        // Form-changed urlRoute based on section
        String urlRoute = "";
        HashMap<String, String> params = new HashMap<>();
        if (section.equals("my_photo")) {
            // Files to upload
            HashMap<String, File> filesToUpload = new HashMap<>();
            filesToUpload.put("new_photo", new File(new_photo_path));

            // Make request for new photo
            app.server.httpPostRequestFiles(activity, "new_resident_photo", params, filesToUpload, new Server.HttpReplyCallbackInterface() {
                @Override
                public void httpReplyReceived(JSONObject response) throws JSONException {
                    // Handle response
                    httpReplySaveChanges(response);
                }
            });
        } else if (section.equals("username")) {
            // Set params
            urlRoute = "change_username";
            params.put("new_username", new_username_input.getText().toString());
            // Make normal request
            app.server.httpPostRequest(activity, urlRoute, params, new Server.HttpReplyCallbackInterface() {
                @Override
                public void httpReplyReceived(JSONObject response) throws JSONException {
                    // Handle response
                    httpReplySaveChanges(response);
                }
            });
        } else if (section.equals("password")) {
            // Set params
            urlRoute = "change_password";
            params.put("current_password", current_password_input.getText().toString());
            params.put("new_password", new_password_input.getText().toString());
            params.put("confirm_new_password", confirm_new_password_input.getText().toString());
            // Make request
            app.server.httpPostRequest(activity, urlRoute, params, new Server.HttpReplyCallbackInterface() {
                @Override
                public void httpReplyReceived(JSONObject response) throws JSONException {
                    // Handle response
                    httpReplySaveChanges(response);
                }
            });
        } else if (section.equals("call_in")) {
            // Set params
            urlRoute = "edit_resident_data";
            params.put("rd_key", "1");
            params.put("rd_value", call_in_input.getText().toString());
            // Make normal request
            app.server.httpPostRequest(activity, urlRoute, params, new Server.HttpReplyCallbackInterface() {
                @Override
                public void httpReplyReceived(JSONObject response) throws JSONException {
                    // Handle response
                    httpReplySaveChanges(response);
                }
            });
        } else if (section.equals("call_restrictions")) {
            // Set params
            urlRoute = "edit_resident_data";
            params.put("rd_key", "2");
            params.put("rd_value", call_restrictions_input.getText().toString());
            // Make normal request
            app.server.httpPostRequest(activity, urlRoute, params, new Server.HttpReplyCallbackInterface() {
                @Override
                public void httpReplyReceived(JSONObject response) throws JSONException {
                    // Handle response
                    httpReplySaveChanges(response);
                }
            });
        } else if (section.equals("directory")) {
            // Set params
            urlRoute = "change_directory";
            // The switch is sent as "Y" or "N", while the stored record holds the numeric value
            // that the server returns in its reply.
            params.put("rd_list", directory_list_input.isChecked() ? "Y" : "N");
            // Strips the phone formatting so only digits are sent. For example, "(555) 123-4567"
            // becomes "5551234567".
            params.put("rd_contact", directory_contact_input.getText().toString().replaceAll("[^0-9]", ""));
            // Make normal request
            app.server.httpPostRequest(activity, urlRoute, params, new Server.HttpReplyCallbackInterface() {
                @Override
                public void httpReplyReceived(JSONObject response) throws JSONException {
                    // Handle response
                    httpReplySaveChanges(response);
                }
            });
        } else {
            // Unknown section; request goes out with an empty route
            app.server.httpPostRequest(activity, urlRoute, params, new Server.HttpReplyCallbackInterface() {
                @Override
                public void httpReplyReceived(JSONObject response) throws JSONException {
                    // Handle response
                    httpReplySaveChanges(response);
                }
            });
        }
    }

    /**
     * A transport failure or a plain-text API error goes to main_error. A JSON-object message is
     * treated as per-field errors keyed by field name.
     */
    public void httpReplySaveChanges(JSONObject response) throws JSONException {
        // Hide progress indicator 
        ((MainActivity) Objects.requireNonNull(getActivity())).showProgress(false, form_layout, progress_bar);

        // Request failed
        if (!response.getBoolean("res")) {
            main_error.setText(response.getString("msg"));
        } else {
            // Check actual API response
            JSONObject response_data = response.getJSONObject("data");
            if (!response_data.getBoolean("res")) {
                // Set inline errors
                if (response_data.get("msg") instanceof JSONObject) {
                    JSONObject inline_errors = response_data.getJSONObject("msg");
                    Iterator<String> keys = inline_errors.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String error_msg = inline_errors.getString(key);
                        // Each section registers the fields of its request keys; a key of no
                        // field of this section returns null here and throws.
                        TextView error_field = error_fields.get(key);
                        error_field.setError(error_msg);
                    }
                } else {
                    String error_msg = response_data.getString("msg");
                    main_error.setText(error_msg);
                }
            } else {
                // Action succeeded
                ((MainActivity) getActivity()).showNotificationBanner("success", getResources().getString(R.string.banner_changes_saved));

                // Set changed values in record
                String new_r_username;
                int new_rd_list;
                String new_rd_contact;

                // Update the internally stored record, username
                if (section.equals("username")) {
                    new_r_username = new_username_input.getText().toString();
                    // The local record is updated after a success, so AccountFragment shows the
                    // new value when it resumes.
                    app.user.record.put("r_username", String.valueOf(new_r_username));
                } else if (section.equals("directory")) {
                    // The directory values are taken from the server reply rather than from the
                    // form, so the record keeps the server's format.
                    new_rd_list = response_data.getInt("rd_list");
                    new_rd_contact = response_data.getString("rd_contact");
                    app.user.record.put("rd_list", String.valueOf(new_rd_list));
                    app.user.record.put("rd_contact", new_rd_contact);
                }

                // Pop the backstack
                ((MainActivity) getActivity()).popBackStackImmediate();
            }
        }
    }

    /**
     * The watcher is created when the fragment object is built, which is before onCreateView uses
     * fw.
     */
    FormWatcher fw = new FormWatcher(new FormWatcher.FormWatcherCallbackInterface() {
        @Override
        public void formDidChange() {
            formChanged();
        }
    });

}

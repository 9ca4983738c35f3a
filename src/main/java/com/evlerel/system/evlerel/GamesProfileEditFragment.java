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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile screen with two modes: a profile form (photo, nick, email, about, terms) and a settings
 * form. It is used both to create a first profile and to edit an existing one.
 */
public class GamesProfileEditFragment extends Fragment implements View.OnClickListener
{
    /**
     * Request code that onActivityResult matches to tell the image picker's result apart.
     */
    public static final int PICK_IMAGE = 100;

    // variables
    private Activity activity;
    private App app;

    // views
    private Button mode_btn_profile, mode_btn_settings;
    private ScrollView form_profile, form_settings;
    private TextView main_error;

    private String view_mode;
    private ConstraintLayout pe_photo_layout;
    private ImageView pe_photo_image_view;
    private TextView pe_photo_saving_indicator;
    private EditText pe_nick;
    private EditText pe_email;
    private EditText pe_about;
    private CheckBox pe_terms_check;

    // other
    private String pe_new_photo_path = "";
    private boolean pe_new_photo_selected = false;
    /**
     * Set while a photo upload is in progress. selectPhoto checks it so that only one upload runs
     * at a time.
     */
    private boolean is_saving_profile_photo;

    // view_name to sent to socket on onResume (this is how server knows which view the user is on)
    public String view_name = "my_profile";

    public static GamesProfileEditFragment newInstance()
    {
        GamesProfileEditFragment fragment = new GamesProfileEditFragment();

        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // get contexts
        activity = getActivity(); // get activity context
        app = (App) activity.getApplication(); // holds global data

        // get input data
        Bundle arguments = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_games_profile_edit, container, false);

        // view variables
        mode_btn_profile = view.findViewById(R.id.mode_btn_profile);
        mode_btn_profile.setOnClickListener(this);
        mode_btn_settings = view.findViewById(R.id.mode_btn_settings);
        mode_btn_settings.setOnClickListener(this);
        form_profile = view.findViewById(R.id.form_profile);
        form_settings = view.findViewById(R.id.form_settings);
        main_error = view.findViewById(R.id.main_error);
        // view_mode is cleared here and is set only by setViewMode.
        view_mode = "";
        pe_photo_layout = view.findViewById(R.id.pe_photo_layout);
        pe_photo_image_view = view.findViewById(R.id.pe_photo);
        pe_photo_image_view.setOnClickListener(this);
        pe_photo_saving_indicator = view.findViewById(R.id.pe_photo_saving_indicator);
        pe_nick = view.findViewById(R.id.pe_nick);
        pe_email = view.findViewById(R.id.pe_email);
        pe_about = view.findViewById(R.id.pe_about);
        pe_terms_check = view.findViewById(R.id.pe_terms_check);
        Button profile_save_btn = view.findViewById(R.id.profile_save_btn);
        profile_save_btn.setOnClickListener(this);

        // set default view mode
        setViewMode("profile");

        return view;
    }

    ////////////////////////////////////////////////////////
    // on resume
    ////////////////////////////////////////////////////////
    @Override
    public void onResume()
    {
        // Tells the socket server which view the user is on every time the fragment resumes,
        // including returns from the image picker. A null callback means no reply is handled.
        super.onResume();

        // send view to socket server
        final JSONObject json_out = new JSONObject(); // this will be sent to socket

        try
        {
            json_out.put("action", "set_view"); // required !
            json_out.put("view", view_name); // required !

            ((GamesActivity) getActivity()).socketSendMessage(json_out, null);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    ////////////////////////////////////////////////////////
    // on click
    ////////////////////////////////////////////////////////
    @Override
    public void onClick(View view)
    {
        // Only the four views registered in onCreateView reach this switch.
        switch (view.getId())
        {
            case R.id.mode_btn_profile: {
                setViewMode("profile");
                break;
            }
            case R.id.mode_btn_settings: {
                setViewMode("settings");
                break;
            }
            case R.id.pe_photo: {
                selectPhoto();
                break;
            }
            case R.id.profile_save_btn: {
                saveProfile();
                break;
            }
        }
    }

    ////////////////////////////////////////////////////////
    // set view mode (profile or settings)
    ////////////////////////////////////////////////////////
    private void setViewMode(String mode)
    {
        // clear previous errors
        main_error.setVisibility(View.GONE);
        main_error.setText(null);

        // Any mode other than "profile" or "settings" only clears the error and changes nothing
        // else.
        if(mode.equals("profile"))
        {
            // set view mode
            view_mode = "profile";

            // set mode profile button to active
            mode_btn_profile.setTextColor(getResources().getColor(R.color.games_profile_mode_text_active));
            mode_btn_profile.setBackgroundColor(getResources().getColor(R.color.games_profile_mode_bg_active));

            // set mode settings button to inactive
            mode_btn_settings.setTextColor(getResources().getColor(R.color.games_profile_mode_text_inactive));
            mode_btn_settings.setBackgroundColor(getResources().getColor(R.color.games_profile_mode_bg_inactive));

            // show profile form
            form_settings.setVisibility(View.GONE);
            form_profile.setVisibility(View.VISIBLE);

            // check if user has profile
            // if user has profile, show profile photo and text inputs
            if(app.games_user.hasProfile())
            {
                pe_terms_check.setVisibility(View.GONE);
                pe_photo_layout.setVisibility(View.VISIBLE);

                // set profile photo if there is any
                setProfilePhoto(app.games_user.getProfileByKey("pp"));

                // profile inputs
                pe_nick.setText(app.games_user.getProfileByKey("u_nick"));
                pe_email.setText(app.games_user.getProfileByKey("u_email"));
                pe_about.setText(app.games_user.getProfileByKey("u_about"));
            }
        }
        else if(mode.equals("settings"))
        {
            // set view mode
            view_mode = "settings";

            // set mode settings button to active
            mode_btn_settings.setTextColor(getResources().getColor(R.color.games_profile_mode_text_active));
            mode_btn_settings.setBackgroundColor(getResources().getColor(R.color.games_profile_mode_bg_active));

            // set mode profile button to inactive
            mode_btn_profile.setTextColor(getResources().getColor(R.color.games_profile_mode_text_inactive));
            mode_btn_profile.setBackgroundColor(getResources().getColor(R.color.games_profile_mode_bg_inactive));

            // show settings form
            form_profile.setVisibility(View.GONE);
            form_settings.setVisibility(View.VISIBLE);
        }
    }

    ////////////////////////////////////////////////////////
    // set profile photo
    ////////////////////////////////////////////////////////
    private void setProfilePhoto(String profile_photo)
    {
        // A null or empty photo name falls back to the bundled default avatar.
        if(profile_photo != null && !profile_photo.equals(""))
        {
            String g_photos_url = app.config.get("g_photos_url"); // where the photos are located

            Glide.with(this)
                    .load(g_photos_url + "/" + profile_photo)
                    .into(pe_photo_image_view);
        }
        else
        {
            // default photo
            Glide.with(this)
                    .load(R.drawable.games_user_avatar)
                    .into(pe_photo_image_view);
        }
    }

    ////////////////////////////////////////////////////////
    // select photo
    ////////////////////////////////////////////////////////
    private void selectPhoto()
    {
        // Taps on the photo are ignored while an upload is in progress.
        if(!is_saving_profile_photo)
        {
            openFileSelector();
        }
    }

    ////////////////////////////////////////////////////////
    // open file selector
    ////////////////////////////////////////////////////////
    private void openFileSelector()
    {
        // check if we have storage permissions
        if(ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted
            // Should we show an explanation?
            if(ActivityCompat.shouldShowRequestPermissionRationale(activity,Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // shows a custom dialog message

                // setup the alert builder
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setCancelable(false);
                builder.setTitle(R.string.g_storage_permission_error_title);
                builder.setMessage(R.string.g_storage_permission_not_granted_msg);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // after the explanation, request permission
                        ActivityCompat.requestPermissions(activity,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 500);
                    }
                });
                // create and show the alert dialog
                AlertDialog dialog = builder.create();
                dialog.show();
            }
            else
            {
                // no explanation needed, request permission
                ActivityCompat.requestPermissions(activity,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 500);
            }
        }
        else
        {
            // permission already granted
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png"});
            intent.setAction(Intent.ACTION_PICK);
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE);
        }
    }

    ////////////////////////////////////////////////////////
    // on activity result
    ////////////////////////////////////////////////////////
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both the result code and the request code are checked, so canceled picks and other
        // requests are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == PICK_IMAGE) {
            Uri img_uri = data.getData(); // get the picture from the returned intent
            // ! returns local path to the image !
            // ! this will be used when uploading the image to server through HTTP REQUEST and it will be uploaded from this path
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            // Get the cursor
            Cursor cursor = getContext().getContentResolver().query(img_uri, filePathColumn, null, null, null);
            // A provider without the legacy file path column, e.g. a cloud gallery, gives no cursor,
            // a column index of -1 or no path: such a pick leaves no file to upload.
            if (cursor == null) {
                main_error.setText(R.string.text_generic_error);
                main_error.setVisibility(View.VISIBLE);
                return;
            }
            // Move to first row
            cursor.moveToFirst();

            // Get the column index of MediaStore.Images.Media.DATA
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            // Gets the String value in the column
            String imgDecodableString = columnIndex < 0 ? null : cursor.getString(columnIndex);
            //finally close the cursor
            cursor.close();
            if (imgDecodableString == null) {
                main_error.setText(R.string.text_generic_error);
                main_error.setVisibility(View.VISIBLE);
                return;
            }

            // display the selected image in imageview
            Glide.with(this)
                    .load(imgDecodableString)
                    .into(pe_photo_image_view);

            // set new photo path
            pe_new_photo_path = imgDecodableString;
            // The path is stored before the upload starts, because saveProfilePhoto reads it from
            // this field.
            pe_new_photo_selected = true;

            // start upload
            saveProfilePhoto();
        }
    }

    ////////////////////////////////////////////////////////
    // save new profile photo
    ////////////////////////////////////////////////////////
    private void saveProfilePhoto()
    {
        main_error.setVisibility(View.GONE);
        main_error.setText(null);
        // The flag and indicator are set before the request. httpReplySaveProfilePhoto clears both
        // on every outcome.
        is_saving_profile_photo = true;
        pe_photo_saving_indicator.setVisibility(View.VISIBLE);

        // setup http request
        final HashMap<String,String> req_params = new HashMap();
        final HashMap<String,File> req_files = new HashMap();
        // The server expects the file under the key "new_photo". No other parameters are sent.
        req_files.put("new_photo", new File(pe_new_photo_path));

        // make http request
        app.games_server.httpPostRequestFiles(activity, "save_profile_photo", req_params, req_files, new GamesServer.HttpReplyCallbackInterface()
        {
            @Override
            public void httpReplyReceived(final JSONObject json_in) throws JSONException
            {
                httpReplySaveProfilePhoto(json_in);
            }
        });
    }

    ////////////////////////////////////////////////////////
    // http reply for save profile photo
    ////////////////////////////////////////////////////////
    public void httpReplySaveProfilePhoto(JSONObject json_in) throws JSONException
    {
        // Cleared first, before any branch, so that a failed upload also lets the user pick again.
        is_saving_profile_photo = false;
        pe_photo_saving_indicator.setVisibility(View.GONE);
        // the user left this screen before the reply came
        if(!isAdded())
            return;

        // A null reply means the HTTP request failed. A non-null reply always carries "res".
        if(json_in == null) // http error
        {
            main_error.setText(R.string.text_generic_error);
            main_error.setVisibility(View.VISIBLE);

            // show alert
            ((GamesActivity) getActivity()).showNotificationBanner("error", getString(R.string.text_generic_error));

            // remove the selected image from form
            setProfilePhoto(app.games_user.getProfileByKey("pp"));
        }
        else if(!json_in.getBoolean("res"))
        {
            // show error
            main_error.setText(json_in.getString("msg"));
            main_error.setVisibility(View.VISIBLE);

            // remove the selected image from form
            setProfilePhoto(app.games_user.getProfileByKey("pp"));
        }
        else
        {
            // photo saved
            ((GamesActivity) getActivity()).showNotificationBanner("success", getString(R.string.pe_photo_save_success));

            // save the new profile data
            app.games_user.setProfile(json_in.getJSONObject("new_profile"));
        }
    }

    ////////////////////////////////////////////////////////
    // save profile
    // this can be used for both updating the profile and creating new profile (in this case form is filled differently see below for more)
    ////////////////////////////////////////////////////////
    private void saveProfile()
    {
        App.hideKeyboard(activity);

        // clear previous error messages
        main_error.setVisibility(View.GONE);
        main_error.setText(null);

        // if not profile then see if user accepts terms
        if(!app.games_user.hasProfile() && !pe_terms_check.isChecked())
        {
            main_error.setText(R.string.pe_should_accept_terms);
            main_error.setVisibility(View.VISIBLE);
        }
        else
        {
            // show overlay
            ((GamesActivity) getActivity()).showOverlay(getString(R.string.text_saving_profile));

            // setup http request
            final HashMap<String,String> req_params = new HashMap();

            // required inputs
            req_params.put("u_nick", pe_nick.getText().toString());
            req_params.put("u_email", pe_email.getText().toString());
            req_params.put("u_about", pe_about.getText().toString());

            // make request
            app.games_server.httpPostRequest(activity, "save_profile", req_params, new GamesServer.HttpReplyCallbackInterface()
            {
                @Override
                public void httpReplyReceived(final JSONObject json_in) throws JSONException
                {
                    httpReplySaveProfile(json_in);
                }
            });
        }
    }

    ////////////////////////////////////////////////////////
    // http reply for save profile
    ////////////////////////////////////////////////////////
    public void httpReplySaveProfile(JSONObject json_in) throws JSONException
    {
        // hide overlay; the activity kept from onCreate still shows it if the user has left this
        // screen before the reply came, and then nothing else here is shown
        ((GamesActivity) activity).hideOverlay();
        if(!isAdded())
            return;

        System.out.println(json_in);

        // request returned error
        if(json_in == null) // http error
        {
            main_error.setText(R.string.text_generic_error);
            main_error.setVisibility(View.VISIBLE);
        }
        else if(!json_in.getBoolean("res"))
        {
            // show error
            main_error.setText(json_in.getString("msg"));
            main_error.setVisibility(View.VISIBLE);
        }
        else // profile saved
        {
            // show alert (depends on if user has profile or not)
            if(app.games_user.hasProfile() == false)
                ((GamesActivity) getActivity()).showNotificationBanner("success", getString(R.string.pe_profile_created));
            else
                ((GamesActivity) getActivity()).showNotificationBanner("success", getString(R.string.pe_profile_saved));

            // save the new profile data
            app.games_user.setProfile(json_in.getJSONObject("new_profile"));

            // go back to editing the profile
            setViewMode("profile");
        }
    }
}

package com.evlerel.system.evlerel;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen that posts the username and password to "process_login" and hands a successful
 * reply to MainActivity.
 */
public class LoginFragment extends Fragment {

    private static final String TAG = "LoginFragment";

    private Activity activity;
    private App app;

    private ProgressBar progress;
    private LinearLayout login_form;
    private EditText username_input;
    private EditText password_input;
    private Button login_button;
    private Button forgot_password_button;
    private TextView main_error;

    public static LoginFragment newInstance() {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public LoginFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getActivity() is called here before activity is assigned, so both fields come from the
        // same host activity.
        app = (App)getActivity().getApplication();
        activity = getActivity();
        // set this so menu methods can be used
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // just clear the menu totally
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        login_form = view.findViewById(R.id.login_form);
        progress = view.findViewById(R.id.progress);
        main_error = view.findViewById(R.id.main_error);
        username_input = view.findViewById(R.id.username_input);
        password_input = view.findViewById(R.id.password_input);
        login_button = view.findViewById(R.id.login_button);
        forgot_password_button = view.findViewById(R.id.forgot_password_button);

        login_button.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    processLogin();
                }
            }
        );

        forgot_password_button.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // fire browser intent to open forgotten password page
                    Intent forgot_password_intent = new Intent();
                    forgot_password_intent.setAction(Intent.ACTION_VIEW);
                    // Opens the forgotten password page in an external app through a plain
                    // ACTION_VIEW intent.
                    forgot_password_intent.setData(Uri.parse("https://portal.example/resident/forgot_password"));
                    startActivity(forgot_password_intent);
                }
            }
        );

        return view;
    }

    private void processLogin() {

        // Reset errors
        username_input.setError(null);
        password_input.setError(null);

        // Store values at the time of the login attempt.
        String l = username_input.getText().toString();
        String p = password_input.getText().toString();

        // cancel check
        boolean cancel = false;
        // Only the first empty field gets an error; the password is checked only when the username
        // is present.
        View focusView = null;

        // Check for an empty username.
        if (TextUtils.isEmpty(l)) {
            username_input.setError(getString(R.string.error_invalid_username));
            focusView = username_input;
            cancel = true;
        }

        else if (TextUtils.isEmpty(p)) {
            password_input.setError(getString(R.string.error_invalid_password));
            focusView = password_input;
            cancel = true;
        }

        // if one of the above conditions prevailed, there was an error(s) on the forms
        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        }
        else {

            // show progress animation
            MainActivity activity = (MainActivity)getActivity();
            // The form is hidden and progress shown until the reply arrives; httpReplyProcessLogin
            // hides it before it reads any field.
            activity.showProgress(true, login_form, progress);

            HashMap<String, String> form_data = new HashMap<>();
            form_data.put("username", l);
            form_data.put("password", p);
            app.server.httpPostRequest(activity, "process_login", form_data, new Server.HttpReplyCallbackInterface() {
                @Override
                public void httpReplyReceived(JSONObject reply) throws JSONException {
                    httpReplyProcessLogin(reply);
                }
            });
        }
    }

    /**
     * The outer "res" covers request-level errors and the inner data "res" covers a rejected
     * login; both show the server message in main_error.
     */
    public void httpReplyProcessLogin(JSONObject reply) throws JSONException
    {
        // a reply that arrives after the screen was left or rebuilt has nothing to show on
        if (!isAdded()) return;

        // hide the progress animation
        MainActivity activity = (MainActivity)getActivity();
        activity.showProgress(false, login_form, progress);

        // if reply contains an error message
        if (!reply.getBoolean("res"))
        {
            main_error.setText(reply.getString("msg"));
        }
        else
        {
            JSONObject data = reply.getJSONObject("data");

            // if the server rejected the login
            if (!data.getBoolean("res"))
            {
                main_error.setText(data.getString("msg"));
            }
            else
            {
                // put user properties into user object
                if (!app.user.setUserRecord(data))
                {
                    // error setting the user variables.
                    main_error.setText(R.string.generic_application_error);
                }
                else
                {
                    // login was successful
                    activity.userLogged();
                }
            }
        }
    }
}

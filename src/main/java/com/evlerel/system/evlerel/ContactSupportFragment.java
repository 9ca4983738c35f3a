/*
 * Shows a support contact screen whose texts and request type depend on the "section" argument:
 * "comm_support" or any other value. For "comm_support" it also asks the server's
 * "support_contacts" endpoint for managers' contacts and adds one block per manager, with
 * tap-to-dial and tap-to-email. The send button posts the typed message to "save_support_request".
 * Each request first shows the progress indicator through MainActivity.showProgress, and its reply
 * callback hides it again before filling the screen or reporting an error. Every reply is read as
 * an outer "res" flag plus a nested "data" object with its own "res" flag.
 */
package com.evlerel.system.evlerel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ContactSupportFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ContactSupportFragment extends Fragment {
    private App app;
    private static final String TAG = "ContactSupportFragment";
    private Activity activity;
    /**
     * Key under which newInstance stores the section in the arguments Bundle; onCreateView reads
     * it back with the same key.
     */
    private static final String arg_section = "section";
    /**
     * Set in onCreateView and read again by sendRequest: "comm_support" selects the managers'
     * contacts and request type "1", any other value selects request type "2".
     */
    private String section;

    /**
     * Passed together with progress to MainActivity.showProgress while a request is running.
     */
    private LinearLayout form_layout;
    private ProgressBar progress;
    private TextView main_error;
    private TextView instructions_text;
    private TextView managers_contacts_title;
    /**
     * Receives the views that httpReplyGetSupportContacts appends, either one block per manager or
     * a single "no records" message.
     */
    private LinearLayout managers_contacts_layout;
    private EditText support_msg_desc;

    public ContactSupportFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the section in the fragment arguments, which the framework keeps when it recreates
     * the fragment, so onCreateView can always read it from there.
     */
    public static ContactSupportFragment newInstance(String section) {
        ContactSupportFragment fragment = new ContactSupportFragment();
        Bundle args = new Bundle();
        args.putString(arg_section, section);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The App instance supplies app.server, through which both requests here are sent.
        app = (App) getActivity().getApplication();
        activity = getActivity();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A fragment built with the empty constructor and no arguments has no Bundle here, and
        // this line throws; use newInstance.
        section = getArguments().getString(arg_section);
        if(section.equals("comm_support")) activity.setTitle(R.string.help_section_title_comm_support);
        else activity.setTitle(R.string.help_section_title_tech_support);

        View view = inflater.inflate(R.layout.fragment_contact_support, container, false);
        main_error = view.findViewById(R.id.main_error);
        instructions_text = view.findViewById(R.id.instructions_text);
        managers_contacts_title = view.findViewById(R.id._managers_contacts_title);
        managers_contacts_layout = view.findViewById(R.id.managers_contacts_layout);
        // The managers' title and list are made visible only for "comm_support"; other sections
        // just get the tech support instructions.
        if(section.equals("comm_support")) {
            instructions_text.setText(getResources().getText(R.string.help_contact_comm_support_instructions));
            managers_contacts_title.setVisibility(View.VISIBLE);
            managers_contacts_layout.setVisibility(View.VISIBLE);
        }
        else instructions_text.setText(getResources().getText(R.string.help_contact_tech_support_instructions));

        support_msg_desc = view.findViewById(R.id.support_msg_desc_input);

        Button btn = (Button) view.findViewById(R.id.send_button);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                sendRequest();
            }
        });
        form_layout = (LinearLayout) view.findViewById(R.id.form_layout);
        progress = (ProgressBar) view.findViewById(R.id.progress);

        // Runs after form_layout and progress are found, because getSupportContacts hands both to
        // showProgress.
        if(section.equals("comm_support")) getSupportContacts();
        return view;
    }
    /**
     * Shows progress and posts an empty parameter map; the reply is handed to
     * httpReplyGetSupportContacts.
     */
    private void getSupportContacts() {
        ((MainActivity)getActivity()).showProgress(true, form_layout, progress);
        HashMap<String, String> params = new HashMap<>();
        app.server.httpPostRequest(activity, "support_contacts", params, new Server.HttpReplyCallbackInterface() {
            @Override
            public void httpReplyReceived(JSONObject json) throws JSONException {
                httpReplyGetSupportContacts(json);
            }
        });
    }
    /**
     * Expects data.managers with "count" and a "records" array whose items carry "m_name" and a
     * "contacts" object; a missing required key makes the getX calls throw JSONException to the
     * caller.
     */
    public void httpReplyGetSupportContacts(JSONObject json) throws JSONException {
        // A reply that arrives after the user left this screen has nothing to show on
        if (!isAdded()) return;
        ((MainActivity)getActivity()).showProgress(false, form_layout, progress);
        if(json.getBoolean("res")) {
            JSONObject data = json.getJSONObject("data");
            if (data.getBoolean("res")) {
                JSONObject managers_data = data.getJSONObject("managers");

                // With a count of 0 the records array is never read and a single coloured message
                // is added instead.
                if (managers_data.getInt("count") < 1) {
                    TextView manager_not_found = new TextView(activity);
                    manager_not_found.setText(R.string.managers_contacts_no_records);
                    manager_not_found.setBackgroundColor(getResources().getColor(R.color.help_managers_contacts_not_found_background));
                    manager_not_found.setTextColor(getResources().getColor(R.color.help_managers_contacts_not_found_text));
                    managers_contacts_layout.addView(manager_not_found);
                }
                else {
                    JSONArray records = managers_data.getJSONArray("records");
                    for(int i=0; i<records.length(); i++) {
                        JSONObject record = records.getJSONObject(i);
                        String m_name = record.getString("m_name");
                        JSONObject contacts = record.getJSONObject("contacts");

                        // A missing optional key becomes "", and the matching view below then gets
                        // no text and no click handler.
                        String phone = contacts.has("phone") ? contacts.getString("phone") : "";
                        String email = contacts.has("email") ? contacts.getString("email") : "";
                        String working_hours = contacts.has("working_hours") ? contacts.getString("working_hours") : "";

                        // Inflated without a parent; addView at the end of the loop attaches it to
                        // managers_contacts_layout.
                        View manager_contact_block = View.inflate(activity, R.layout.manager_contact_block,null);

                        TextView name_view = manager_contact_block.findViewById(R.id.name);
                        name_view.setText(m_name);

                        TextView phone_view = manager_contact_block.findViewById(R.id.phone);
                        if (!phone.isEmpty()) {
                            phone_view.setText(phone);
                            // The number is kept on the view's tag, and the click handler reads it
                            // back from the tapped view.
                            phone_view.setTag(phone);
                            phone_view.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    // ACTION_DIAL only opens the dialer with the number filled in
                                    // and places no call itself.
                                    Intent intent=new Intent(Intent.ACTION_DIAL);
                                    intent.setData(Uri.parse("tel:" + view.getTag().toString()));
                                    try {
                                        startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        // No phone app on the device: the number stays shown
                                    }
                                }
                            });
                        }
                        TextView email_view = manager_contact_block.findViewById(R.id.email);
                        if (!email.isEmpty()) {
                            email_view.setText(email);
                            email_view.setTag(email);
                            email_view.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    // ACTION_SENDTO with a mailto: URI targets apps that handle
                                    // that scheme, such as mail apps, with the address filled in.
                                    Intent intent=new Intent(Intent.ACTION_SENDTO);
                                    intent.setData(Uri.parse("mailto:" + view.getTag().toString()));
                                    try {
                                        startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        // No mail app on the device: the address stays shown
                                    }
                                }
                            });
                        }
                        TextView working_hours_view = manager_contact_block.findViewById(R.id.working_hours);
                        // Set even when empty, unlike phone and email, so an absent value leaves
                        // an empty line.
                        working_hours_view.setText(working_hours);

                        managers_contacts_layout.addView(manager_contact_block);
                    }
                }
            }
            else {
                // A server-side failure shows a non-cancelable dialog with the server's message;
                // OK pops the back stack and leaves this screen.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setCancelable(false);
                builder.setTitle(R.string.error_alert_title);
                builder.setMessage(data.getString("msg"));
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((MainActivity)getActivity()).popBackStackImmediate();
                    }
                });
                AlertDialog errorDialog = builder.create();
                errorDialog.show();
            }
        }
        else {
            // The outer "res" is false: the same dialog, but with the outer message.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setCancelable(false);
            builder.setTitle(R.string.error_alert_title);
            builder.setMessage(json.getString("msg"));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((MainActivity)getActivity()).popBackStackImmediate();
                }
            });
            AlertDialog errorDialog = builder.create();
            errorDialog.show();
        }
    }

    /**
     * Sends the message text as typed, with type "1" for "comm_support" and "2" otherwise; the
     * reply goes to httpReplySaveRequest.
     */
    private void sendRequest() {

        ((MainActivity)getActivity()).showProgress(true, form_layout, progress);

        HashMap<String, String> params = new HashMap<>();
        params.put("type", section.equals("comm_support") ? "1" : "2");
        params.put("msg", support_msg_desc.getText().toString());

        app.server.httpPostRequest(activity, "save_support_request", params, new Server.HttpReplyCallbackInterface() {
            @Override
            public void httpReplyReceived(JSONObject json) throws JSONException {
                httpReplySaveRequest(json);
            }
        });
    }
    /**
     * On success a non-cancelable dialog confirms and its OK pops the back stack; on failure the
     * message goes to main_error and the form stays.
     */
    public void httpReplySaveRequest(JSONObject json) throws JSONException {
        // A reply that arrives after the user left this screen has nothing to show on
        if (!isAdded()) return;
        ((MainActivity)getActivity()).showProgress(false, form_layout, progress);
        if(json.getBoolean("res")) {
            JSONObject data = json.getJSONObject("data");
            if (data.getBoolean("res")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setCancelable(false);
                builder.setTitle(R.string.help_contact_support_success_title);
                builder.setMessage(R.string.help_contact_support_success_msg);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((MainActivity)getActivity()).popBackStackImmediate();
                    }
                });
                AlertDialog successDialog = builder.create();
                successDialog.show();
            }
            else { // error
                // The typed text is left in place, so the user can change it and press send again.
                main_error.setText(data.getString("msg"));
            }
        }
        else {
            main_error.setText(json.getString("msg"));
        }
    }
}

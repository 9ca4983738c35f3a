/*
 * Shows the action menu for one system user, with rows to edit the user, view access history or
 * delete the user. Each row's click is routed by its view tag to rowClicked, which either pushes a
 * new fragment onto the back stack or, for delete, asks for confirmation and then posts a
 * delete_user request. The reply handler shows server errors in a dialog. On success it flags the
 * system_users list fragment for reload, resumes it and pops this screen. r_name is public because
 * SystemUserFragment writes a new name here after a successful edit and then calls onResume to
 * refresh the title.
 */
package com.evlerel.system.evlerel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemUserOptionsFragment extends Fragment {
    private static final String TAG = "SystemUserOptionsFragment";

    /**
     * Bundle keys written by newInstance and read back in onCreateView; both sides must use the
     * same strings.
     */
    private static final String arg_r_id = "r_id";
    private static final String arg_r_name = "r_name";

    private Activity activity;
    private App app;

    private int r_id;
    /**
     * Public so the edit screen can assign the saved name; onResume then shows it as the activity
     * title.
     */
    public String r_name;

    private ProgressBar progress;
    private LinearLayout form_layout;
    private LinearLayout system_user_edit;
    private LinearLayout system_user_pass_history;
    private LinearLayout system_user_delete;

    public SystemUserOptionsFragment() {
        // Required empty public constructor
    }

    /**
     * New instance
     * @return A new instance of fragment SystemUserOptionsFragment.
     */
    public static SystemUserOptionsFragment newInstance(int r_id, String r_name) {
        // Values go through the arguments bundle rather than fields, because the fragment manager
        // rebuilds fragments with the empty constructor and only restores the arguments.
        SystemUserOptionsFragment fragment = new SystemUserOptionsFragment();
        Bundle args = new Bundle();
        args.putInt(arg_r_id, r_id);
        args.putString(arg_r_name, r_name);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Record app and activity
        app = ((App) getActivity().getApplication());
        activity = getActivity();

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        // Get the r_id and r_name from arguments
        r_id = getArguments().getInt(arg_r_id);
        // Read again on every view creation, so the title set just below always matches the
        // argument.
        r_name = getArguments().getString(arg_r_name);

        // Bind title
        activity.setTitle(r_name);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_system_user_options, container, false);

        // Bind data
        progress = view.findViewById(R.id.progress);
        form_layout = view.findViewById(R.id.form_layout);
        system_user_edit = view.findViewById(R.id.system_user_edit);
        system_user_pass_history = view.findViewById(R.id.system_user_pass_history);
        system_user_delete = view.findViewById(R.id.system_user_delete);

        // Create OnClickListener
        View.OnClickListener list_click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag of the tapped row chooses the action, so each row in the layout must
                // carry a tag equal to one of the case strings in rowClicked.
                rowClicked(v.getTag().toString());
            }
        };

        // Bind the OnClickListener
        system_user_edit.setOnClickListener(list_click);
        system_user_delete.setOnClickListener(list_click);
        system_user_pass_history.setOnClickListener(list_click);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing removes any items another fragment put into the shared action bar menu, so this
        // screen shows no action items of its own.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public void onResume() {
        // Re-applies the title when returning from the edit or history screens, which set their
        // own titles, and when the edit screen calls this method directly after a save.
        super.onResume();

        // Update title
        activity.setTitle(r_name);
    }

    /**
     * Any tag not matched by a case does nothing.
     */
    public void rowClicked(String tag) {
        // Cast to activity
        AppCompatActivity thisActivity = (AppCompatActivity) activity;

        // Get the tag and go to that fragment
        switch (tag){
            case "system_user_edit":
                // Create new system user fragment
                SystemUserFragment systemUserFragment = SystemUserFragment.newInstance(r_id);
                // add rather than replace keeps this fragment alive underneath, so pressing back
                // returns here. The back-stack name matches the fragment tag.
                thisActivity.getSupportFragmentManager().beginTransaction()
                        .add(R.id.content_frame, systemUserFragment, "system_user")
                        .addToBackStack("system_user")
                        .commit();

                break;

            case "system_user_delete":
                // Check that the user wants to delete the resident

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setCancelable(true);
                builder.setTitle(R.string.generic_confirm_title);
                builder.setMessage(R.string.confirm_delete_resident_msg);

                // Set negative button (Delete)
                builder.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Delete user
                        deleteResident();
                    }
                });
                // Set positive button (Cancel)
                builder.setPositiveButton(android.R.string.cancel, null);
                AlertDialog dialog = builder.create();
                dialog.show();

                // Get dialog buttons and change colour
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.alert_button_red));
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.alert_button_blue));

                break;

            case "system_user_pass_history":
                System.out.println("here");
                // Create access history fragment
                AccessHistoryFragment accessHistoryFragment = AccessHistoryFragment.newInstance(r_id);
                thisActivity.getSupportFragmentManager().beginTransaction()
                        .add(R.id.content_frame, accessHistoryFragment, "access_history")
                        .addToBackStack("access_history")
                        .commit();

                break;
        }
    }

    // Server interface functions

    // Delete User
    private void deleteResident(){
        // Show the progress spinner, and hide the form
        ((MainActivity) getActivity()).showProgress(true, form_layout, progress);

        // The request is asynchronous. httpReplyDeleteUser runs later through the callback, and
        // until then the form stays hidden behind the progress spinner.
        HashMap<String, String> data = new HashMap<>();
        data.put("user_id", String.valueOf(r_id));
        app.server.httpPostRequest(activity, "delete_user", data, new Server.HttpReplyCallbackInterface() {
            @Override
            public void httpReplyReceived(JSONObject response) throws JSONException {
                httpReplyDeleteUser(response);
            }
        });
    }
    /**
     * The reply has two levels of result. The outer res reports whether the request itself
     * succeeded, and data.res reports whether the server accepted the deletion. A failure at
     * either level shows its msg in a dialog.
     */
    public void httpReplyDeleteUser(JSONObject response) throws JSONException {

        // A reply that arrives after the user left this screen has nothing to show on
        if (!isAdded()) return;

        // Hide the progress spinner, and show the form
        ((MainActivity) getActivity()).showProgress(false, form_layout, progress);

        // Check for success
        if (response.getBoolean("res") == false) {
            // Display error
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            // The dialog can't be cancelled, so the user has to tap OK, which only dismisses it
            // and leaves this screen open.
            builder.setCancelable(false);
            builder.setTitle(R.string.error_alert_title);
            String msg = response.getString("msg");
            builder.setMessage(msg);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            // Get JSON Object data
            JSONObject data = response.getJSONObject("data");
            if (data.getBoolean("res") == false) {
                // Display error
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setCancelable(false);
                builder.setTitle(R.string.error_alert_title);
                String msg = data.getString("msg");
                builder.setMessage(msg);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                // Display bar
                ((MainActivity) getActivity()).showNotificationBanner("success", getResources().getString(R.string.banner_record_deleted));
                // Handle updating components
                AppCompatActivity thisActivity = (AppCompatActivity) activity;
                // Update user list
                SystemUsersFragment systemUsersFragment = (SystemUsersFragment) thisActivity.getSupportFragmentManager().findFragmentByTag("system_users");
                // Requires a fragment tagged system_users in the manager. needs_reload makes its
                // onResume fetch the list again, so the deleted user disappears from it.
                systemUsersFragment.needs_reload = true;
                systemUsersFragment.onResume(); // Call onResume() as it is already in the stack

                // Pop from options
                thisActivity.getSupportFragmentManager().popBackStackImmediate();
            }
        }
    }
}

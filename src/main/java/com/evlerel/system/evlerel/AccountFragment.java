/*
 * Shows the user's account summary from the record on App's user object and opens an edit screen
 * for the chosen setting. onCreateView binds the views, sends every button's click to this
 * fragment and fills in the values. onResume fills them in again, so changes the edit screen wrote
 * to the record appear on return. A click turns the button id into a section name, and
 * AccountEditFragment for that section replaces this fragment in content_frame with a back-stack
 * entry.
 */
package com.evlerel.system.evlerel;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.Objects;

public class AccountFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "AccountFragment";

    // required parent activity and App objects
    private Activity activity;
    private App app;

    // all user-specific Views
    private ScrollView account_scrollview;
    private TextView account_address;
    private TextView account_name;
    private Button account_username;
    private Button account_password;
    private Button account_call_in;
    private Button account_call_restrictions;
    private Button account_directory_listing;
    private Button account_my_photo;

    public static AccountFragment newInstance() {
        AccountFragment fragment = new AccountFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is kept here because onCreateView and onResume use it to set the app bar
        // title; requireNonNull on the next line throws if the fragment has no activity yet.
        activity = getActivity();
        app = (App) Objects.requireNonNull(getActivity()).getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Set the app bar title
        activity.setTitle(R.string.title_account);

        // Inflate the view
        View view = inflater.inflate(R.layout.fragment_account, container, false);

        // Get the view elements
        account_address = view.findViewById(R.id.account_address);
        account_name = view.findViewById(R.id.account_name);
        account_username = view.findViewById(R.id.account_username);
        account_password = view.findViewById(R.id.account_password);
        account_call_in = view.findViewById(R.id.account_call_in);
        account_call_restrictions = view.findViewById(R.id.account_call_restrictions);
        account_directory_listing = view.findViewById(R.id.account_directory_listing);
        account_my_photo = view.findViewById(R.id.account_my_photo);

        // Set OnClickListeners
        account_username.setOnClickListener(this);
        account_password.setOnClickListener(this);
        account_call_in.setOnClickListener(this);
        account_call_restrictions.setOnClickListener(this);
        account_directory_listing.setOnClickListener(this);
        account_my_photo.setOnClickListener(this);

        // Set values
        setValues();

        return view;
    }

    @Override
    public void onResume() {
        // Reset the page title
        super.onResume();
        // The edit screen sets its own title, so the account title has to be restored whenever
        // this fragment comes back.
        activity.setTitle(R.string.title_account);

        // Set user values again in case they changed
        setValues();
    }

    /**
     * Each value is read straight from the shared record map on every call, so this method holds
     * no state of its own and can be run any number of times.
     */
    private void setValues() {
        account_address.setText(app.user.record.get("r_address"));
        account_name.setText(app.user.record.get("r_name"));
        account_username.setText(app.user.record.get("r_username"));

        // Set directory preference text (Yes/No)
        if (app.user.record.containsKey("rd_list")) {
            account_directory_listing.setText(app.user.record.get("rd_list").equals("0") ? R.string.no : R.string.yes);
        } else {
            account_directory_listing.setText(app.user.record.get("r_directory").equals("0") ? R.string.no : R.string.yes);
        }
    }

    /**
     * account_button must be one of the section names the edit screen handles: username, password,
     * call_in, call_restrictions, directory or my_photo.
     */
    public void accountButtonClicked(String account_button) {
        // Create the AccountEditFragment context
        AppCompatActivity app_compat = (AppCompatActivity) activity;
        String frag_tag = "account_edit";

        // Create new AccountEditFragment
        AccountEditFragment accountEditFragment = AccountEditFragment.newInstance(account_button);

        // Transition to edit fragment and add this fragment to the back-stack
        FragmentManager fragmentManager = app_compat.getSupportFragmentManager();
        // Popping this entry, which the edit screen does after a successful save, restores this
        // fragment, and its onResume then refreshes the shown values.
        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, accountEditFragment, frag_tag)
                .addToBackStack(frag_tag)
                .commit();
    }

    @Override
    public void onClick(View view) {
        // Determine the button clicked; branch to appropriate method
        switch(view.getId()) {
            case R.id.account_username:
                accountButtonClicked("username");
                break;
            case R.id.account_password:
                accountButtonClicked("password");
                break;
            case R.id.account_call_in:
                accountButtonClicked("call_in");
                break;
            case R.id.account_call_restrictions:
                accountButtonClicked("call_restrictions");
                break;
            case R.id.account_directory_listing:
                accountButtonClicked("directory");
                break;
            case R.id.account_my_photo:
                accountButtonClicked("my_photo");
                break;
        }
    }

}

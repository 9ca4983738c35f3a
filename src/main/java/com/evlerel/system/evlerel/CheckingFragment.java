/*
 * Shows a blank checking screen while it asks the server whether a session is already logged in,
 * then hands control to MainActivity. onCreateView posts an empty check_logged request, and
 * httpReplyCheckLogged sends the user on to userLogged or to goToLogin.
 */
package com.evlerel.system.evlerel;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckingFragment extends Fragment {

    private static final String TAG = "CheckingFragment";

    private App app;
    private Activity activity;

    public static CheckingFragment newInstance() {
        CheckingFragment fragment = new CheckingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (App) getActivity().getApplication();
        activity = getActivity();
        setHasOptionsMenu(true);
    }

    /**
     * Clears all menu items each time the menu is prepared.
     */
    public void onPrepareOptionsMenu(Menu menu){ menu.clear(); }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_checking, container, false);

        // Called from onCreateView, after onCreate has set app and activity.
        checkLogged();

        return v;
    }

    private void checkLogged(){
        HashMap<String,String> post_data = new HashMap<>();
        app.server.httpPostRequest(activity, "check_logged", post_data, new Server.HttpReplyCallbackInterface(){
            @Override
            public void httpReplyReceived(JSONObject obj) throws JSONException {
                httpReplyCheckLogged(obj);
            }
        });
    }

    public void httpReplyCheckLogged(JSONObject reply) throws JSONException {

        // Starts false, so a failed outer or inner res, or a record that setUserRecord rejects,
        // leads to the login screen.
        boolean logged = false;

        if(reply.getBoolean("res")) {
            JSONObject jsonObject = reply.getJSONObject("data");
            if (jsonObject.getBoolean("res")){
                if(app.user.setUserRecord(jsonObject)) logged = true;
            }
        }

        if(logged){
            ((MainActivity) getActivity()).userLogged();
        } else {
            ((MainActivity) getActivity()).goToLogin();
        }
    }

}

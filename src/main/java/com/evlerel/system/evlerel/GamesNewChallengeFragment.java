/*
 * Shows a form for creating a game challenge: one spinner lists game types and a second lists the
 * difficulties allowed for the chosen type. Both lists come from the hosting GamesActivity, which
 * keeps game_types and game_difficulties (keyed by type value); the labels come from string
 * resources named after those values. Picking a type rebuilds the difficulty spinner. Save sends a
 * create_challenge socket message, and the reply either puts the server's message in main_error or
 * shows a dialog that pops this fragment off the back stack. The host must be a GamesActivity and
 * the application an App, or the casts fail.
 */
package com.evlerel.system.evlerel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only save_btn is registered with this listener, so onClick sees clicks from that button alone.
 */
public class GamesNewChallengeFragment extends Fragment implements View.OnClickListener
{
    // variables
    private Context context;
    private Activity activity;
    private App app;

    // views
    private ConstraintLayout screen_layout;
    private ImageButton back_btn;
    private TextView title_val;
    private ImageButton help_btn;

    private ConstraintLayout form_layout;
    private TextView main_error;
    private Spinner challenge_type_input;
    private Spinner challenge_diff_input;
    private Button save_btn;

    // view name
    public String view_name = "new_challenge";

    public final static String TAG = "NewChallengeFragment"; // fragment tag

    public static GamesNewChallengeFragment newInstance()
    {
        GamesNewChallengeFragment fragment = new GamesNewChallengeFragment();

        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // variables
        activity = getActivity(); // get activity context
        context = getContext(); // get fragment context
        // app is used here only for getPackageName() when building resource identifiers in the
        // spinner setup methods.
        app = (App) activity.getApplication(); // holds global data

        // get input data
        Bundle arguments = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_games_new_challenge, container, false);

        // set view variables
        screen_layout = view.findViewById(R.id.screen_layout);
        back_btn = view.findViewById(R.id.back_btn);
        title_val = view.findViewById(R.id.title_val);
        help_btn = view.findViewById(R.id.help_btn);

        form_layout = view.findViewById(R.id.form_layout);
        main_error = view.findViewById(R.id.main_error);
        challenge_type_input = view.findViewById(R.id.challenge_type_input);
        challenge_diff_input = view.findViewById(R.id.challenge_diff_input);

        save_btn = view.findViewById(R.id.save_btn);

        // register event listeners
        save_btn.setOnClickListener(this);

        // action based on input data
        title_val.setText(R.string.new_challenge_title);

        setGameTypes();
        // Fills the difficulty spinner from the list stored under type value 1 in
        // game_difficulties; the argument is a type value, not a spinner position.
        setGameDifficulties(1);

        return view;
    }


    ////////////////////////////////////////////////////////////////////////////////////////
    // set game types
    ////////////////////////////////////////////////////////////////////////////////////////
    private void setGameTypes()
    {
        // variables
        GamesActivity activity = (GamesActivity) getActivity(); // get activity context

        ArrayList<String> type_names = new ArrayList<String>();

        // Labels are added in the same order as game_types, so a spinner position equals an index
        // into game_types; onItemSelected and saveChallenge rely on that.
        for(int i = 0; i < activity.game_types.size(); i++)
        {
            // A type value of 3, for example, gives the resource name "game_name_3".
            String current_type_name = "game_name_" + activity.game_types.get(i);

            // getIdentifier returns 0 when no string resource has that name, and getString(0) then
            // throws Resources.NotFoundException, so every type value needs a matching string.
            String type_name = getString(getResources().getIdentifier(current_type_name, "string", app.getPackageName()));

            type_names.add(type_name);
        }

        ArrayAdapter adapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, type_names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        challenge_type_input.setAdapter(adapter);

        // default selected game type
        challenge_type_input.setSelection(0, false);

        // event listener
        challenge_type_input.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Turns the spinner position back into a type value, e.g. with game_types [2, 5]
                // position 1 gives type 5, whose difficulties then replace the current list.
                int selected_game_type = ((GamesActivity) getActivity()).game_types.get(position);

                setGameDifficulties(selected_game_type);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // set game difficulties (based on selected game type)
    ////////////////////////////////////////////////////////////////////////////////////////
    private void setGameDifficulties(int selected_game_type)
    {
        // variables
        GamesActivity activity = (GamesActivity) getActivity(); // get activity context

        // The list is looked up by type value; a type with no entry gives null, and diffs.size()
        // then throws.
        ArrayList<Integer> diffs = activity.game_difficulties.get(selected_game_type);

        ArrayList<String> diff_names = new ArrayList<String>();

        for(int i = 0; i < diffs.size(); i++)
        {
            // As with types, difficulty value 2 gives the resource name "game_diff_2", which must
            // exist.
            String current_diff_name = "game_diff_" + diffs.get(i);

            String diff_name = getString(getResources().getIdentifier(current_diff_name, "string", app.getPackageName()));

            diff_names.add(diff_name);
        }

        ArrayAdapter adapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, diff_names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Setting a new adapter drops the previous difficulty choice; the next line resets the
        // selection to the first entry.
        challenge_diff_input.setAdapter(adapter);

        // default selected game diff
        challenge_diff_input.setSelection(0, false);
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // on click method
    ////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onClick(View view)
    {
        if(view == save_btn)
            saveChallenge();
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // saveChallenge()
    ////////////////////////////////////////////////////////////////////////////////////////
    private void saveChallenge()
    {
        // clear previous error messages
        main_error.setText(null);

        /////////////////////////////////////////////////////////////////
        ////////////////////// data sent with request  //////////////////
        /////////////////////////////////////////////////////////////////

        // action performed
        String action = "create_challenge";

        // Both spinners must have a selection here; an empty list would give position -1 and the
        // list lookups below would throw.
        int selected_type_position = challenge_type_input.getSelectedItemPosition(); // returns the position of the selected item in the spinner
        int selected_type = ((GamesActivity) getActivity()).game_types.get(selected_type_position); // gets the selected type, based on selected position in spinner
        int selected_diff_position = challenge_diff_input.getSelectedItemPosition();
        // Example: game_types [2, 5] and type position 1 give type 5; if game_difficulties for 5
        // is [1, 3], difficulty position 1 gives 3, and the message carries ch_type "5" and
        // ch_diff "3".
        int selected_diff = ((GamesActivity) getActivity()).game_difficulties.get(selected_type).get(selected_diff_position);

        /////////////////////////////////////////////////////////////////
        ////////////////////// send request to server/socket ////////////
        /////////////////////////////////////////////////////////////////

        final JSONObject json_out = new JSONObject(); // this will be sent to socket

        try
        {
            json_out.put("action", action); // required !
            // Type and difficulty are sent as strings, not numbers.
            json_out.put("ch_type", String.valueOf(selected_type)); // required !
            json_out.put("ch_diff", String.valueOf(selected_diff)); // required !

            ((GamesActivity) getActivity()).socketSendMessage(json_out, new GamesActivity.GamesCallbackInterface()
            {
                // socket reply callback
                @Override
                public void MsgCallBack(JSONObject json_in)
                {
                    // The server's reply is passed on to socketReplySaveChallenge, which decides
                    // between the error text and the success dialog.
                    socketReplySaveChallenge(json_in);
                }
            });
        }
        catch (JSONException e)
        {
            // If a put fails, the message is never sent and nothing is shown to the user.
            e.printStackTrace();
        }
    }

    //////////////////////////////////////////////////////////
    // socket reply callback for saveChallenge()
    //////////////////////////////////////////////////////////
    public void socketReplySaveChallenge(JSONObject json_in)
    {
        try
        {
            // A reply without a boolean "res" makes getBoolean throw, so the catch below only
            // prints the trace and the form stays as it is.
            if(!json_in.getBoolean("res"))
            {
                // update the error message in layout
                main_error.setText(json_in.getString("msg"));
            }
            else
            {
                // show alert that challenge was created
                final AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                alert.setTitle(R.string.games_challenge_created_title);
                alert.setMessage(R.string.games_challenge_created_msg);
                // The fragment closes only when the user confirms the dialog, not as soon as the
                // reply arrives.
                alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // close current fragment and go back
                        GamesActivity activity = (GamesActivity) getActivity();
                        // Removes this fragment from the back stack at once, returning to the
                        // screen that opened it.
                        activity.popBackStackImmediate();
                    }
                });

                alert.show();
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
}

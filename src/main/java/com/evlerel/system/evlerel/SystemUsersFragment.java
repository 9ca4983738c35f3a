/*
 * Lists the system users of the address in a RecyclerView and opens their screens. Each time the
 * view is created, onCreateView builds an empty list and adapter and calls getSystemUsers, which
 * posts the "system_users" action while the progress view shows. The reply lands in
 * httpReplySystemUsers, which either shows an error dialog that closes this screen or appends one
 * record per user and refreshes the adapter. The adapter reads list_items of the enclosing
 * fragment directly, so the list and the adapter's notifications must change together. Screens
 * opened from here are added over it in the same content frame, so this fragment and its list stay
 * alive beneath them.
 */
package com.evlerel.system.evlerel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The address's system users (the other logins of the address), the twin of VehiclesFragment:
 * a row opens SystemUserOptionsFragment, the add item opens SystemUserFragment for a new user.
 */
public class SystemUsersFragment extends Fragment
{
    private final static String TAG = "SystemUsersFragment";

    /**
     * Both are cached in onCreate; the activity must be a MainActivity, since the progress calls
     * cast getActivity() to it.
     */
    private Activity activity; private App app;

    private LinearLayout main_form;
    private ProgressBar progress;

    private RecyclerView recycler_view;
    protected RecyclerView.LayoutManager mLayoutManager;
    /**
     * list_items is the data behind system_users_adapter; it is replaced in each onCreateView and
     * otherwise only appended to by replies or cleared for a reload.
     */
    protected SystemUsersAdapter system_users_adapter; private ArrayList<SystemUserRecord> list_items;

    /** Set by SystemUserFragment and SystemUserOptionsFragment after a change; onResume then reloads. */
    public boolean needs_reload = false;

    // Contructors: -------------------------------------------------------------------------------

    public SystemUsersFragment() {
    }

    /**
     * Takes no arguments, so nothing needs restoring from a Bundle.
     */
    public static SystemUsersFragment newInstance() {
        SystemUsersFragment fragment = new SystemUsersFragment();
        return fragment;
    }

    // System Overrides: --------------------------------------------------------------------------

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cached once here; later code uses the cached activity for the title, the request and the
        // adapter's context.
        this.activity = this.getActivity(); this.app = (App) this.getActivity().getApplication();

        // Without this the system never calls onCreateOptionsMenu, and the add item would not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle saved) {
        // The title is set here and again in onResume, so it is restored when this screen comes
        // back to the front.
        this.activity.setTitle(R.string.title_system_users);

        View v = inflater.inflate(R.layout.fragment_system_users, vg, false);

        this.progress = v.findViewById(R.id.progress);
        this.main_form = v.findViewById(R.id.main_form);
        this.recycler_view = v.findViewById(R.id.recycler_view);

        // A fresh list each time the view is rebuilt, so rows from an earlier view are not shown
        // twice when getSystemUsers appends again.
        this.list_items = new ArrayList<>();   // reset the list data

        this.recycler_view.addItemDecoration(new DividerItemDecoration(this.getActivity(), DividerItemDecoration.VERTICAL));

        this.mLayoutManager = new LinearLayoutManager(this.getActivity());   // setup the layout manager
        this.recycler_view.setLayoutManager(this.mLayoutManager);
        // The adapter gets the activity as its context; rowClicked casts it to AppCompatActivity
        // to open the options screen.
        this.system_users_adapter = new SystemUsersAdapter(this.activity);   // setup the custom adapter
        this.recycler_view.setAdapter(this.system_users_adapter);   // and finally setup the adapter

        // The first load; later loads happen only through needs_reload in onResume.
        getSystemUsers();

        return v;
    }

    @Override public void onResume() {
        super.onResume();

        this.activity.setTitle(R.string.title_system_users);

        // Cleared before the request, as the reply appends its rows to list_items.
        if (this.needs_reload) {
            // Reset before the request, so each change triggers one reload.
            this.needs_reload = false;
            this.list_items.clear();
            // The adapter is told of the emptied list at once, before the reply, or it could bind
            // positions past the end of the list.
            this.system_users_adapter.notifyDataSetChanged();

            getSystemUsers();
        }
    }

    // Action Bar Functions: ----------------------------------------------------------------------

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items left by the activity or the screen below, so only this screen's menu
        // shows.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.system_users_menu, menu);

        MenuItem add_system_user = menu.findItem(R.id.menu_add_system_user);
        // The add icon is tinted in code with the shared action-bar add colour.
        add_system_user.getIcon().setTint(getResources().getColor(R.color.action_bar_add_icon));
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // handles when the user presses the "add user" button
            case R.id.menu_add_system_user:
                // Added, not replaced, so this list stays under the new screen; the back-stack
                // entry lets back remove it.
                AppCompatActivity act = ((AppCompatActivity) this.activity);
                // Id 0 opens SystemUserFragment in add mode.
                act.getSupportFragmentManager().beginTransaction().add(R.id.content_frame, SystemUserFragment.newInstance(0), "system_user").addToBackStack("system_user").commit();
                break;
        }

        // Returns false even after handling the add item, so normal menu processing goes on.
        return false;
    }

    // System Users Functions: --------------------------------------------------------------------

    private void getSystemUsers() {
        // show the progress bar
        ((MainActivity) this.getActivity()).showProgress(true, this.main_form, this.progress);

        // request the current list of system users
        HashMap<String,String> post_data = new HashMap<> ();

        // The request sends no parameters; the reply reaches httpReplySystemUsers through this
        // callback, and a JSONException from reading it is thrown out of the callback.
        this.app.server.httpPostRequest(this.activity, "system_users", post_data, new Server.HttpReplyCallbackInterface() {
            @Override public void httpReplyReceived(JSONObject json) throws JSONException {
                httpReplySystemUsers(json);
            }
        });
    }

    // callback for after the system users get method
    public void httpReplySystemUsers(JSONObject json) throws JSONException {
        // hide the progress bar
        ((MainActivity) this.getActivity()).showProgress(false, this.main_form, this.progress);

        // Two levels of result: the outer res reports the request itself, the inner data.res the
        // action. Either failure shows a dialog that only OK can dismiss, and OK closes this
        // screen. The progress view is hidden above in every case.
        if (! json.getBoolean("res")) {
            // server request failed
            AlertDialog.Builder dlg = new AlertDialog.Builder(getContext());
            dlg.setCancelable(false);
            dlg.setTitle(R.string.error_alert_title);
            dlg.setMessage(json.getString("msg"));
            dlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((MainActivity) getActivity()).popBackStackImmediate();
                }
            });
            dlg.create().show();
        } else {
            JSONObject data = json.getJSONObject("data");

            if (! data.getBoolean("res")) {
                // system users failed
                AlertDialog.Builder dlg = new AlertDialog.Builder(getContext());
                dlg.setCancelable(false);
                dlg.setTitle(R.string.error_alert_title);
                dlg.setMessage(data.getString("msg"));
                dlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((MainActivity) getActivity()).popBackStackImmediate();
                    }
                });
                dlg.create().show();
            } else if (data.getInt("count") >= 1) {
                // there is at least 1 system user, so get the results and add them to list
                JSONArray records_list = data.getJSONArray("records");
                // With a count of 0 or less nothing is added, the list stays empty and no message
                // is shown. Each record needs r_id, r_name and r_username, or getInt or getString
                // throws a JSONException out of this method.
                for (int i = 0; i < records_list.length(); i++) {
                    JSONObject record = records_list.getJSONObject(i);
                    int r_id = record.getInt("r_id");
                    String r_name = record.getString("r_name");
                    String r_username = record.getString("r_username");

                    this.list_items.add(new SystemUserRecord(r_id, r_name, r_username));
                }

                // One full refresh after the loop rather than one per row.
                this.system_users_adapter.notifyDataSetChanged();
            }
        }
    }

    //Holder Classes: -----------------------------------------------------------------------------

    private class SystemUserRecord {
        /**
         * icon and icon_color are resource ids, the same for every user.
         */
        private int icon, icon_color, r_id; private String r_name, r_username;

        private SystemUserRecord(int r_id, String r_name, String r_username) {
            this.r_id = r_id; this.r_name = r_name; this.r_username = r_username;
            this.icon = R.drawable.system_user_icon; this.icon_color = R.color.system_user_icon;
        }
    }

    // Custom Adapter Class: ----------------------------------------------------------------------

    class SystemUsersAdapter extends RecyclerView.Adapter<SystemUsersAdapter.ViewHolder> {
        private Context context;

        public SystemUsersAdapter(Context ctx) {
            this.context = ctx;
        }

        /**
         * Each row is inflated from system_user_row without attaching; the RecyclerView adds it
         * itself.
         */
        @Override public SystemUsersAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.system_user_row, parent, false);
            return new SystemUsersAdapter.ViewHolder(v);
        }

        @Override public void onBindViewHolder(SystemUsersAdapter.ViewHolder holder, int position) {
            // Reads the enclosing fragment's list, so position must stay below the size reported
            // by getItemCount.
            SystemUserRecord r = SystemUsersFragment.this.list_items.get(position);

            holder.r_name.setText(r.r_name);
            // The username reads after the name, for example "Grace Hopper (grace)".
            holder.r_username.setText(" (" + r.r_username + ")");
            holder.r_icon.setImageResource(r.icon);
            // ContextCompat turns the colour resource into a colour value, which the filter needs
            // in place of the resource id.
            holder.r_icon.setColorFilter(ContextCompat.getColor(this.context, r.icon_color));
        }

        @Override public int getItemCount() { return SystemUsersFragment.this.list_items.size(); }

        public void rowClicked(int position) {
            // position comes from getAdapterPosition at click time, so it follows rows that have
            // moved since binding.
            SystemUserRecord r = list_items.get(position);

            // SystemUserFragment finds the options screen by the tag "system_user_options".
            AppCompatActivity act = ((AppCompatActivity) this.context);
            // The options screen is given the user's id and name.
            SystemUserOptionsFragment options = SystemUserOptionsFragment.newInstance(r.r_id, r.r_name);
            // Added over the list in the same frame with its own back-stack entry, so back returns
            // to this list.
            act.getSupportFragmentManager().beginTransaction().add(R.id.content_frame, options, "system_user_options").addToBackStack("system_user_options").commit();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private final ImageView r_icon; private final TextView r_name, r_username;

            public ViewHolder(View itemView) {
                // One click listener per holder, set when the holder is created and reused for
                // every row it binds.
                super(itemView); itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) { rowClicked(getAdapterPosition()); }
                });

                // Views are looked up once per holder, not on each bind.
                this.r_icon = itemView.findViewById(R.id.r_icon);
                this.r_name = itemView.findViewById(R.id.r_name);
                this.r_username = itemView.findViewById(R.id.r_username);
            }
        }
    }
}

/*
 * Lists the visitors of one type, or of one event, and opens them for viewing, editing or adding.
 * onCreate reads the type, event id and event name from the arguments and picks the permission id
 * for the type. onCreateView shows a note when that permission is missing, builds the list and
 * adapter, and calls getVisitors, whose reply httpReplyVisitors appends. The current flag chooses
 * between current and past visitors for the title, the server action, the add item and the edit
 * rights of opened rows. updateRecord and deleteRecord change single rows in place, while
 * needs_reload makes onResume fetch the whole list again.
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
 * The list of one type of visitors (1 temporary, 2 permanent, 3 an event's visitors, 4 denied),
 * current or past; a row opens VisitorFragment, the add item opens it for a new visitor.
 */
public class VisitorsFragment extends Fragment
{
    private final static String TAG = "VisitorsFragment";

    /**
     * Bundle keys for the arguments, which are kept when the system recreates the fragment.
     */
    private static final String arg_vi_type = "vi_type";
    private static final String arg_ev_id = "ev_id";
    private static final String arg_ev_name = "ev_name";

    private Activity activity; private App app;

    private LinearLayout main_form; private TextView perm_note;
    private ProgressBar progress;

    private RecyclerView recycler_view;
    protected RecyclerView.LayoutManager mLayoutManager;
    protected VisitorsAdapter visitors_adapter; private ArrayList<VisitorRecord> list_items;

    /**
     * Read from the arguments in onCreate; ev_id is 0 and ev_name empty when the list is not tied
     * to an event.
     */
    private int vi_type, ev_id; private String ev_name;
    // The permission that manages this type of visitors, as in VisitorFragment
    private int permission_ident;

    public boolean needs_reload = false;
    /**
     * Read by setTitle, onCreateOptionsMenu, getVisitors and rowClicked; a change shows only when
     * each of those runs again.
     */
    public boolean current = true;   // current or past visitors

    // Contructors: -------------------------------------------------------------------------------

    public VisitorsFragment() {
    }

    /**
     * MainActivity passes (1, 0, "") for temporary and (2, 0, "") for permanent visitors.
     */
    public static VisitorsFragment newInstance(int vi_type, int ev_id, String ev_name) {
        VisitorsFragment fragment = new VisitorsFragment();
        Bundle args = new Bundle();
        args.putInt(arg_vi_type, vi_type);
        args.putInt(arg_ev_id, ev_id);
        args.putString(arg_ev_name, ev_name);
        fragment.setArguments(args);
        return fragment;
    }

    // System Overrides: --------------------------------------------------------------------------

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.activity = this.getActivity(); this.app = (App) this.getActivity().getApplication();

        this.vi_type = getArguments().getInt(arg_vi_type);
        this.ev_id = getArguments().getInt(arg_ev_id);
        this.ev_name = getArguments().getString(arg_ev_name);
        // Indexed by type: 1 gives 700, 2 gives 800, 3 gives 900 and 4 gives 1000; index 0 holds
        // 0.
        this.permission_ident = new int[] {0, 700, 800, 900, 1000}[this.vi_type];

        setHasOptionsMenu(true);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle saved) {
        setTitle();

        View v = inflater.inflate(R.layout.fragment_visitors, vg, false);

        this.progress = v.findViewById(R.id.progress);
        this.main_form = v.findViewById(R.id.main_form);
        this.perm_note = v.findViewById(R.id.perm_note);
        this.recycler_view = v.findViewById(R.id.recycler_view);

        // show permission watermark if user does not have the permission for this visitor type
        if (! this.app.user.granted_perms.contains(this.permission_ident)) {
            // The note text is found by resource name, so type 2, for example, looks up
            // visitor_no_permission_2.
            this.perm_note.setText(getResources().getIdentifier("visitor_no_permission_" + this.vi_type, "string", this.app.getPackageName()));
            this.perm_note.setVisibility(View.VISIBLE);
        } else this.perm_note.setVisibility(View.GONE);

        // A fresh list for each new view, so a rebuilt view does not show rows twice when
        // getVisitors appends again.
        this.list_items = new ArrayList<>();   // reset the list data

        this.recycler_view.addItemDecoration(new DividerItemDecoration(this.getActivity(), DividerItemDecoration.VERTICAL));

        this.mLayoutManager = new LinearLayoutManager(this.getActivity());   // setup the layout manager
        // A new view has no layout manager yet, so the saved position is 0 and the list starts at
        // the top.
        setRecyclerViewLayoutManager();   // now set the layout manager
        // The adapter gets the activity as its context, which rowClicked casts to
        // AppCompatActivity.
        this.visitors_adapter = new VisitorsAdapter(this.activity);   // setup the custom adapter
        this.recycler_view.setAdapter(this.visitors_adapter);   // and finally setup the adapter

        // The first load; later loads come only through needs_reload in onResume.
        getVisitors();

        return v;
    }

    @Override public void onResume() {
        super.onResume();

        setTitle();

        // needs_reload is set by VisitorFragment after an add; the list is cleared and fetched again.
        if (this.needs_reload) {
            // Reset before the request, so each change triggers one reload.
            this.needs_reload = false;
            this.list_items.clear();
            // The adapter is told of the emptied list at once, before the reply, so it never binds
            // positions past the end of the list.
            this.visitors_adapter.notifyDataSetChanged();

            getVisitors();
        }
    }

    // An event's visitors carry the event's name as title, the other types a title of their own.
    private void setTitle() {
        // A current list of type 1, for example, takes visitors_title_1 and a past list of type 2
        // previous_visitors_title_2; type 3 shows the event name whether current or not.
        if (this.vi_type == 3) this.activity.setTitle(this.ev_name);
        else this.activity.setTitle(getResources().getIdentifier((this.current ? "visitors_title_" : "previous_visitors_title_") + this.vi_type, "string", this.app.getPackageName()));
    }

    // Action Bar Functions: ----------------------------------------------------------------------

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items left by the activity or the screen below, so only this screen's menu
        // shows.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.visitors_menu, menu);

        MenuItem add_visitor = menu.findItem(R.id.menu_add_visitor);
        // The add icon is tinted in code with the shared action-bar add colour.
        add_visitor.getIcon().setTint(getResources().getColor(R.color.action_bar_add_icon));

        // past visitors are read only, and adding needs the permission of the type
        if (! this.current || ! this.app.user.granted_perms.contains(this.permission_ident))
            add_visitor.setVisible(false);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // handles when the user presses the "add visitor" button
            case R.id.menu_add_visitor:
                // Opens VisitorFragment with visitor id 0, this list's type and its event, added
                // over this list with a back-stack entry so back returns here.
                AppCompatActivity act = ((AppCompatActivity) this.activity);
                act.getSupportFragmentManager().beginTransaction().add(R.id.content_frame, VisitorFragment.newInstance(this.vi_type, 0, this.ev_id, this.ev_name, false), "visitor").addToBackStack("visitor").commit();
                break;
        }

        // Returns false even after handling the add item, so normal menu processing goes on.
        return false;
    }

    // Recycler View Functions: -------------------------------------------------------------------

    public void setRecyclerViewLayoutManager() {
        // Stays 0, the top of the list, when no manager was set before.
        int lastFirstVisiblePosition = 0;
        if (this.recycler_view.getLayoutManager() != null)
            lastFirstVisiblePosition = ((LinearLayoutManager) this.recycler_view.getLayoutManager()).findFirstCompletelyVisibleItemPosition();

        // The first completely visible row is read before the manager is set and scrolled to
        // after, so setting a manager again keeps the reader's place.
        this.recycler_view.setLayoutManager(this.mLayoutManager);
        this.recycler_view.scrollToPosition(lastFirstVisiblePosition);
    }

    // Visitors Functions: ----------------------------------------------------------------------

    private void getVisitors() {
        // show the progress bar
        ((MainActivity) this.getActivity()).showProgress(true, this.main_form, this.progress);

        // request the list of visitors of this type (of the event for type 3)
        HashMap<String,String> post_data = new HashMap<> ();
        // Values are sent as strings, since the request takes a String map; type 1 is sent as "1".
        post_data.put("vi_type", String.valueOf(this.vi_type));
        // Event id 0 means no event, so the key is left out for the plain visitor lists.
        if (this.ev_id != 0) post_data.put("ev_id", String.valueOf(this.ev_id));

        // The same parameters go to either action; current picks which one.
        String action = this.current ? "visitors" : "previous_visitors";
        this.app.server.httpPostRequest(this.activity, action, post_data, new Server.HttpReplyCallbackInterface() {
            @Override public void httpReplyReceived(JSONObject json) throws JSONException {
                httpReplyVisitors(json);
            }
        });
    }

    // callback for after the visitors get method
    public void httpReplyVisitors(JSONObject json) throws JSONException {
        // hide the progress bar
        ((MainActivity) this.getActivity()).showProgress(false, this.main_form, this.progress);

        // Two levels of result: the outer res reports the request itself, the inner data.res the
        // action. Either failure shows a dialog that only OK can dismiss, and OK closes this
        // screen; the progress view is hidden above in every case.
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
                // visitors failed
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
                // there are at least 1 visitors, so get the results and add them to list
                JSONArray records_list = data.getJSONArray("records");
                // With a count of 0 or less nothing is added and no message shows. Each record
                // needs vi_id and vi_name, or getInt or getString throws a JSONException out of
                // this method.
                for (int i = 0; i < records_list.length(); i++) {
                    JSONObject record = records_list.getJSONObject(i);
                    int vi_id = record.getInt("vi_id");
                    String vi_name = record.getString("vi_name");

                    // Each row carries this list's type, which picks its icon colour.
                    this.list_items.add(new VisitorRecord(vi_id, vi_name, this.vi_type));
                }

                // One full refresh after the loop rather than one per row.
                this.visitors_adapter.notifyDataSetChanged();
            }
        }
    }

    // renames the row of an edited visitor
    public void updateRecord(int vi_id, String vi_name) {
        // Linear search by id; only the first matching row changes, and an unknown id leaves the
        // list as it is.
        for (int i = 0; i < this.list_items.size(); i++) {
            if (this.list_items.get(i).vi_id == vi_id) {
                this.list_items.get(i).vi_name = vi_name;
                // Rebinds just that row, keeping the others and the scroll position.
                this.visitors_adapter.notifyItemChanged(i);
                break;
            }
        }
    }

    // removes the row of a deleted visitor
    public void deleteRecord(int vi_id) {
        // Same search as updateRecord; an unknown id removes nothing.
        for (int i = 0; i < this.list_items.size(); i++) {
            if (this.list_items.get(i).vi_id == vi_id) {
                this.list_items.remove(i);
                // Notified after removal with the old index, so the adapter's positions match the
                // shortened list.
                this.visitors_adapter.notifyItemRemoved(i);
                break;
            }
        }
    }

    //Holder Classes: -----------------------------------------------------------------------------

    private class VisitorRecord {
        /**
         * icon and icon_color are resource ids, not colour values.
         */
        private int icon, icon_color, vi_id; private String vi_name;

        private VisitorRecord(int vi_id, String vi_name, int vi_type) {
            this.vi_id = vi_id; this.vi_name = vi_name;
            // The icon is tinted with the colour of the visitor type, as in the suggestions.
            this.icon = R.drawable.visitor_icon;
            // Indexed by type minus 1: type 1 takes visitor_icon_1 and type 4 visitor_icon_4.
            this.icon_color = new int[] {R.color.visitor_icon_1, R.color.visitor_icon_2, R.color.visitor_icon_3, R.color.visitor_icon_4}[vi_type - 1];
        }
    }

    // Custom Adapter Class: ----------------------------------------------------------------------

    class VisitorsAdapter extends RecyclerView.Adapter<VisitorsAdapter.ViewHolder> {
        private Context context;

        public VisitorsAdapter(Context ctx) {
            this.context = ctx;
        }

        /**
         * Each row is inflated from visitor_row without attaching; the RecyclerView adds it
         * itself.
         */
        @Override public VisitorsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.visitor_row, parent, false);
            return new VisitorsAdapter.ViewHolder(v);
        }

        @Override public void onBindViewHolder(VisitorsAdapter.ViewHolder holder, int position) {
            // Reads the enclosing fragment's list, so position must stay below the size reported
            // by getItemCount.
            VisitorRecord r = VisitorsFragment.this.list_items.get(position);

            holder.vi_name.setText(r.vi_name);
            holder.vi_icon.setImageResource(r.icon);
            // ContextCompat turns the colour resource into a colour value, which the filter needs
            // in place of the resource id.
            holder.vi_icon.setColorFilter(ContextCompat.getColor(this.context, r.icon_color));
        }

        @Override public int getItemCount() { return VisitorsFragment.this.list_items.size(); }

        public void rowClicked(int position) {
            // position comes from getAdapterPosition at click time, so it follows rows moved by
            // updates or deletions since binding.
            VisitorRecord r = list_items.get(position);

            AppCompatActivity act = ((AppCompatActivity) this.context);
            // The opened visitor gets this list's type, event id and event name, all read from the
            // enclosing fragment.
            VisitorFragment visitor = VisitorFragment.newInstance(vi_type, r.vi_id, ev_id, ev_name, false);
            // Past visitors open read-only.
            if (! current) visitor.can_edit = false;
            // Added over the list with its own back-stack entry, so back returns to this list with
            // its rows kept.
            act.getSupportFragmentManager().beginTransaction().add(R.id.content_frame, visitor, "visitor").addToBackStack("visitor").commit();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private final ImageView vi_icon; private final TextView vi_name;

            public ViewHolder(View itemView) {
                // One click listener per holder, set when the holder is created and reused for
                // every row it binds.
                super(itemView); itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) { rowClicked(getAdapterPosition()); }
                });

                // Views are looked up once per holder, not on each bind.
                this.vi_icon = itemView.findViewById(R.id.vi_icon);
                this.vi_name = itemView.findViewById(R.id.vi_name);
            }
        }
    }
}

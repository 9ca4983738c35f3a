/*
 * Lists the user's vehicles in a RecyclerView, using data fetched from the server's "vehicles"
 * request. onCreateView builds the list, divider, layout manager and adapter, then calls
 * getVehicles. getVehicles shows the progress bar and posts the request, and its reply goes to
 * httpReplyVehicles, which fills list_items (shared by the fragment and the adapter) and notifies
 * the adapter. onResume fetches again only when needs_reload has been set. Tapping a row or the
 * add menu item pushes a VehicleFragment over this one, and permission 600 decides whether the add
 * item and a notice are shown.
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

public class VehiclesFragment extends Fragment
{
    private final static String TAG = "VehiclesFragment";

    private Activity activity; private App app;

    /**
     * These views are looked up in onCreateView; main_form and progress are passed to
     * MainActivity.showProgress to switch between the form and the spinner.
     */
    private LinearLayout main_form; private TextView perm_note;
    private ProgressBar progress;

    private RecyclerView recycler_view;
    protected RecyclerView.LayoutManager mLayoutManager;
    /**
     * The adapter has no list of its own: it reads list_items through VehiclesFragment.this, so
     * every change to this list must be followed by a notify call on the adapter.
     */
    protected VehiclesAdapter vehicles_adapter; private ArrayList<VehicleRecord> list_items;

    public boolean needs_reload = false;

    // Contructors: -------------------------------------------------------------------------------

    public VehiclesFragment() {
    }

    /**
     * Returns a fragment with no arguments; the list itself comes from the server when the view is
     * created.
     */
    public static VehiclesFragment newInstance() {
        VehiclesFragment fragment = new VehiclesFragment();
        Bundle args = new Bundle();
        return fragment;
    }

    // System Overrides: --------------------------------------------------------------------------

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity and App are cached here, so later callbacks depend on the fragment still
        // being attached when they run; the list reply checks that first.
        this.activity = this.getActivity(); this.app = (App) this.getActivity().getApplication();

        // Without this call onCreateOptionsMenu is not invoked for this fragment, and the add item
        // would never appear.
        setHasOptionsMenu(true);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle saved) {
        // The title is set here and again in onResume, so it is restored when this fragment is
        // shown again after a fragment above it is popped.
        this.activity.setTitle(R.string.title_vehicles);

        View v = inflater.inflate(R.layout.fragment_vehicles, vg, false);

        this.progress = v.findViewById(R.id.progress);
        this.main_form = v.findViewById(R.id.main_form);
        this.perm_note = v.findViewById(R.id.perm_note);
        this.recycler_view = v.findViewById(R.id.recycler_view);

        // show permission watermark if user does not have the manage vehicle permission (600)
        if (! this.app.user.granted_perms.contains(600)) {
            this.perm_note.setText(R.string.vehicle_no_permission);
            this.perm_note.setVisibility(View.VISIBLE);
        } else this.perm_note.setVisibility(View.GONE);

        // A fresh, empty list is created for each new view, so the records that getVehicles
        // appends start from nothing.
        this.list_items = new ArrayList<>();   // reset the list data

        this.recycler_view.addItemDecoration(new DividerItemDecoration(this.getActivity(), DividerItemDecoration.VERTICAL));

        this.mLayoutManager = new LinearLayoutManager(this.getActivity());   // setup the layout manager
        // This must run before the adapter is attached; on this first call the recycler has no
        // layout manager yet, so it scrolls to position 0.
        setRecyclerViewLayoutManager();   // now set the layout manager
        this.vehicles_adapter = new VehiclesAdapter(this.activity);   // setup the custom adapter
        this.recycler_view.setAdapter(this.vehicles_adapter);   // and finally setup the adapter

        // The request is asynchronous: the view is returned with the progress bar showing, and the
        // rows arrive later in httpReplyVehicles.
        getVehicles();

        return v;
    }

    @Override public void onResume() {
        System.out.println("call to onresume in vehicles fragment");
        super.onResume();

        this.activity.setTitle(R.string.title_vehicles);

        // needs_reload is public so other code can set it before this fragment comes back into
        // view. Clearing and notifying before the request stops the old rows from staying visible
        // and the new rows from being appended to them. The flag is reset here, so a later resume
        // does not reload again.
        if (this.needs_reload) {
            this.needs_reload = false;
            this.list_items.clear();
            this.vehicles_adapter.notifyDataSetChanged();

            getVehicles();
        }
    }

    // Action Bar Functions: ----------------------------------------------------------------------

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items that other fragments placed in the shared action bar menu, so
        // only this fragment's menu items remain.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.vehicles_menu, menu);

        MenuItem add_vehicle = menu.findItem(R.id.menu_add_vehicle);
        // The tint is applied to the icon drawable before visibility is decided, so the item looks
        // the same whenever it is visible.
        add_vehicle.getIcon().setTint(getResources().getColor(R.color.action_bar_add_icon));

        // check to see if user has permission to add vehicles
        if (! this.app.user.granted_perms.contains(600))
            add_vehicle.setVisible(false);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // handles when the user presses the "add vehicle" button
            case R.id.menu_add_vehicle:
                AppCompatActivity act = ((AppCompatActivity) this.activity);
                // add() rather than replace() leaves this list fragment in the container
                // underneath. Passing 0 in place of a row's v_id is what separates this path from
                // rowClicked, and the back stack entry lets the back button return to the list.
                act.getSupportFragmentManager().beginTransaction().add(R.id.content_frame, VehicleFragment.newInstance(0), "vehicle").addToBackStack("vehicle").commit();
                break;
        }

        // False is returned even for the handled item, so the selection is not reported as
        // consumed.
        return false;
    }

    // Recycler View Functions: -------------------------------------------------------------------

    public void setRecyclerViewLayoutManager() {
        // The first completely visible row is recorded before the layout manager is swapped, then
        // scrolled to, so replacing the manager keeps the user's place. The cast assumes any
        // existing manager is a LinearLayoutManager.
        int lastFirstVisiblePosition = 0;
        if (this.recycler_view.getLayoutManager() != null)
            lastFirstVisiblePosition = ((LinearLayoutManager) this.recycler_view.getLayoutManager()).findFirstCompletelyVisibleItemPosition();

        this.recycler_view.setLayoutManager(this.mLayoutManager);
        this.recycler_view.scrollToPosition(lastFirstVisiblePosition);
    }

    // Vehicles Functions: ----------------------------------------------------------------------

    private void getVehicles() {
        // show the progress bar
        ((MainActivity) this.getActivity()).showProgress(true, this.main_form, this.progress);

        // request the current list of vehicles
        HashMap<String,String> post_data = new HashMap<> ();

        // post_data is empty, so the request carries no parameters. A JSONException thrown while
        // handling the reply propagates out of this callback to the Server code that calls it.
        this.app.server.httpPostRequest(this.activity, "vehicles", post_data, new Server.HttpReplyCallbackInterface() {
            @Override public void httpReplyReceived(JSONObject json) throws JSONException {
                httpReplyVehicles(json);
            }
        });
    }

    // callback for after the vehicles get method
    public void httpReplyVehicles(JSONObject json) throws JSONException {
        // the user may have left this screen before the reply arrived
        if (! this.isAdded()) return;

        // hide the progress bar
        ((MainActivity) this.getActivity()).showProgress(false, this.main_form, this.progress);

        // There are two levels of failure: the outer "res" reports the request itself, and the
        // inner data "res" reports the vehicles lookup. Either one shows an error dialog with the
        // server's "msg".
        if (! json.getBoolean("res")) {
            // server request failed
            AlertDialog.Builder dlg = new AlertDialog.Builder(getContext());
            // The dialog cannot be dismissed by tapping outside it, so the only way out is OK,
            // which pops the back stack and leaves this screen.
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
                // vehicles failed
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
                // there are at least 1 vehicles, so get the results and add them to list
                JSONArray records_list = data.getJSONArray("records");
                // The loop runs over the array's real length, not over "count", so a mismatch
                // between the two cannot index past the end. Records are appended, which relies on
                // the list having been emptied before the request.
                for (int i = 0; i < records_list.length(); i++) {
                    JSONObject record = records_list.getJSONObject(i);
                    int v_id = record.getInt("v_id");
                    String v_make = record.getString("v_make");
                    String v_license = record.getString("v_license");

                    this.list_items.add(new VehicleRecord(v_id, v_make, v_license));
                }

                // One full refresh after all rows are added, instead of one notification for each
                // row.
                this.vehicles_adapter.notifyDataSetChanged();
            }
        }
    }

    //Holder Classes: -----------------------------------------------------------------------------

    private class VehicleRecord {
        /**
         * icon and icon_color hold resource ids rather than drawables or colour values, and they
         * are the same for every record.
         */
        private int icon, icon_color, v_id; private String v_make, v_license;

        private VehicleRecord(int v_id, String v_make, String v_license) {
            this.v_id = v_id; this.v_make = v_make; this.v_license = v_license;
            this.icon = R.drawable.vehicle_icon; this.icon_color = R.color.vehicle_icon;
        }
    }

    // Custom Adapter Class: ----------------------------------------------------------------------

    class VehiclesAdapter extends RecyclerView.Adapter<VehiclesAdapter.ViewHolder> {
        /**
         * This is the hosting activity; rowClicked casts it to AppCompatActivity to reach its
         * fragment manager.
         */
        private Context context;

        public VehiclesAdapter(Context ctx) {
            this.context = ctx;
        }

        @Override public VehiclesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.vehicle_row, parent, false);
            return new VehiclesAdapter.ViewHolder(v);
        }

        @Override public void onBindViewHolder(VehiclesAdapter.ViewHolder holder, int position) {
            VehicleRecord r = VehiclesFragment.this.list_items.get(position);

            holder.v_make.setText(r.v_make);
            // The licence is shown after the make with a leading space and parentheses, e.g.
            // "AB12" becomes " (AB12)".
            holder.v_license.setText(" (" + r.v_license + ")");
            holder.v_icon.setImageResource(r.icon);
            // The colour resource id is resolved to an actual colour here, because setColorFilter
            // needs the colour value, not the id.
            holder.v_icon.setColorFilter(ContextCompat.getColor(this.context, r.icon_color));
        }

        @Override public int getItemCount() { return VehiclesFragment.this.list_items.size(); }

        public void rowClicked(int position) {
            // position comes from the holder's current adapter position, so after a reload it
            // refers to the row now shown.
            VehicleRecord r = list_items.get(position);

            AppCompatActivity act = ((AppCompatActivity) this.context);
            VehicleFragment vehicle = VehicleFragment.newInstance(r.v_id);
            // Same transaction as the add menu item, but it carries the tapped record's v_id.
            act.getSupportFragmentManager().beginTransaction().add(R.id.content_frame, vehicle, "vehicle").addToBackStack("vehicle").commit();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private final ImageView v_icon; private final TextView v_make, v_license;

            public ViewHolder(View itemView) {
                // The listener is set once per holder but reads the position at click time, so
                // holders recycled for other rows open the row they currently show.
                super(itemView); itemView.setOnClickListener(new View.OnClickListener() {
                    // a tap while the list is cleared and reloaded has NO_POSITION (-1) and is ignored
                    @Override
                    public void onClick(View v) { if (getAdapterPosition() != RecyclerView.NO_POSITION) rowClicked(getAdapterPosition()); }
                });

                this.v_icon = itemView.findViewById(R.id.v_icon);
                this.v_make = itemView.findViewById(R.id.v_make);
                this.v_license = itemView.findViewById(R.id.v_license);
            }
        }
    }
}

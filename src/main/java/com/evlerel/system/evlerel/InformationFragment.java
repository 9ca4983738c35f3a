/*
 * Fetches information records from the server and shows them in four sections, H, P, E and N, each
 * led by a header row. onCreateView builds one header record and one empty row list per section,
 * wires the RecyclerView to the inner adapter and sends the request. The reply sorts records into
 * rows_data and then flattens headers and rows into list_items, which the adapter reads by
 * position. The reply handler, the adapter and its click handlers all share list_items, so
 * onResume clears it before a rebuild when needs_reload is set. Tapping a record row or a
 * section's add button opens InfoFragment and pushes it on the back stack.
 */
package com.evlerel.system.evlerel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

public class InformationFragment extends Fragment {
    private static final String TAG = "InformationFragment";
    private App app;
    private Activity activity;
    private ProgressBar progress;
    /**
     * When true at onResume, the screen drops its rows and fetches them again; it is then reset to
     * false.
     */
    public boolean needs_reload = false;
    private LinearLayout main_form;
    private TextView perm_note;
    private RecyclerView recycler_view;
    protected InformationAdapter information_adapter;
    protected RecyclerView.LayoutManager mLayoutManager;
    protected RecyclerView mRecyclerView;
    /**
     * Section keys; their order here is the order the sections appear in the list.
     */
    private ArrayList<String> info_types;
    /**
     * One header record per section key, built by initializeDataSet.
     */
    private HashMap<String, InfoRecord> headers_data;
    /**
     * Record rows per section key, filled from the server reply.
     */
    private HashMap<String, ArrayList<InfoRecord>> rows_data;
    /**
     * Flattened list the adapter shows, each header followed by that section's rows.
     */
    private ArrayList<InfoRecord> list_items;

    public static InformationFragment newInstance() {
        InformationFragment f = new InformationFragment();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        activity = getActivity();
        app = (App) getActivity().getApplication();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity.setTitle(R.string.title_information);

        View layout = inflater.inflate(R.layout.fragment_information, container, false);
        progress = (ProgressBar) layout.findViewById(R.id.progress);
        main_form = (LinearLayout) layout.findViewById(R.id.main_form);
        perm_note = (TextView) layout.findViewById(R.id.perm_note);
        recycler_view = (RecyclerView) layout.findViewById(R.id.recycler_view);
        // Without permission 400 a note is shown; the same check hides the add buttons on header
        // rows.
        if (!app.user.granted_perms.contains(400)) {
            perm_note.setText(R.string.info_no_permission);
            perm_note.setVisibility(View.VISIBLE);
        } else {
            perm_note.setVisibility(View.GONE);
        }

        // Create the list of info types
        info_types = new ArrayList<>();
        info_types.add("H");
        info_types.add("P");
        info_types.add("E");
        info_types.add("N");

        // Initialize list of section headers
        headers_data = new HashMap<>();
        // Initialize list of info row of each type
        rows_data = new HashMap<>();
        // Must run after both maps are created, because it fills them.
        initializeDataSet();

        // Initialize list of all list items
        list_items = new ArrayList<>();

        final DividerItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        recycler_view.addItemDecoration(itemDecoration);

        // Setup recycler_view
        mLayoutManager = new LinearLayoutManager(getActivity());
        // mLayoutManager is assigned just above, as this method installs it on recycler_view.
        setRecyclerViewLayoutManager();
        information_adapter = new InformationAdapter(activity);
        recycler_view.setAdapter(information_adapter);

        // The list stays empty until the reply arrives, since list_items starts empty.
        getInformation();

        return layout;
    }

    /**
     * Looks up a string resource named "info_type_" plus the key, e.g. "info_type_P", for each
     * header title. If that resource is missing, getIdentifier returns 0 and getString throws.
     * Each put replaces the previous header and row list, so a second call also empties every
     * section.
     */
    private void initializeDataSet() {
        for (String info_type: info_types) {
            int inf_title_id = getResources().getIdentifier("info_type_" + info_type, "string", app.getPackageName());
            String inf_title = getString(inf_title_id);
            InfoRecord irh = new InfoRecord("H", 0, info_type, inf_title);
            headers_data.put(info_type, irh);
            rows_data.put(info_type, new ArrayList<InfoRecord>());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.setTitle(R.string.title_information);
        // initializeDataSet empties rows_data and list_items is cleared before the new request.
        // Without both steps, the reply would add every record a second time.
        if(needs_reload){
            needs_reload = false;
            initializeDataSet();
            list_items.clear();
            information_adapter.notifyDataSetChanged();
            getInformation();
        }
    }

    /**
     * Hides main_form behind the progress bar, then posts an empty parameter map to "information".
     * The reply is handed to httpReplyInformation.
     */
    private void getInformation() {
        ((MainActivity)getActivity()).showProgress(true, main_form, progress);
        HashMap<String, String> post_data = new HashMap<>();
        app.server.httpPostRequest(activity, "information", post_data, new Server.HttpReplyCallbackInterface() {
            @Override
            public void httpReplyReceived(JSONObject response) throws JSONException {
                httpReplyInformation(response);
            }
        });
    }

    public void httpReplyInformation(JSONObject response) throws JSONException {
        // The user may have left this screen before the reply arrived.
        if(!isAdded()) return;
        ((MainActivity)getActivity()).showProgress(false, main_form, progress);

        // Errors are checked at two levels: "res" on the outer response, then "res" inside "data".
        // Either failure shows a dialog that cannot be cancelled, and its OK button leaves the
        // screen by popping the back stack.
        if(!response.getBoolean("res")) {
            AlertDialog.Builder error_alert = new AlertDialog.Builder(getContext());
            error_alert.setCancelable(false);
            error_alert.setTitle(R.string.error_alert_title);
            error_alert.setMessage(response.getString("msg"));
            error_alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((MainActivity)getActivity()).popBackStackImmediate();
                }
            });
            AlertDialog alert = error_alert.create();
            alert.show();
        } else {
            JSONObject data = response.getJSONObject("data");
            if (!data.getBoolean("res")) {
                AlertDialog.Builder error_alert = new AlertDialog.Builder(getContext());
                error_alert.setCancelable(false);
                error_alert.setTitle(R.string.error_alert_title);
                error_alert.setMessage(data.getString("msg"));
                error_alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((MainActivity)getActivity()).popBackStackImmediate();
                    }
                });
                AlertDialog alert = error_alert.create();
                alert.show();
            } else {
                // With a count below 1, "records" is not read and only the four headers are shown.
                if(data.getInt("count") >= 1){
                    JSONArray records = data.getJSONArray("records");
                    for (int i = 0; i < records.length(); i++) {
                        JSONObject record = records.getJSONObject(i);
                        Integer inf_id = record.getInt("inf_id");
                        String inf_type = record.getString("inf_type");
                        String inf_value = record.getString("inf_value");
                        InfoRecord ird = new InfoRecord("R", inf_id, inf_type, inf_value);
                        // inf_type must be one of "H", "P", "E" or "N". Any other value has no
                        // entry in rows_data, so it is not shown.
                        if(rows_data.containsKey(inf_type)) {
                            rows_data.get(inf_type).add(ird);
                        }
                    }
                }
                // Headers are always added, even for empty sections. Example: one record of type P
                // gives list_items = [H header, P header, P row, E header, N header], five items.
                // This loop appends without clearing, so it relies on list_items being empty
                // beforehand.
                for (String info_type: info_types) {
                    list_items.add(headers_data.get(info_type));
                    for (InfoRecord inf_rec : rows_data.get(info_type)) {
                        list_items.add(inf_rec);
                    }
                }

                information_adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Keeps the first fully visible item in view when a layout manager was already set. On the
     * first call there is none, so the list starts at position 0.
     */
    public void setRecyclerViewLayoutManager() {

        int scrollPosition = 0;

        // If a layout manager has already been set, get current scroll position.
        if (recycler_view.getLayoutManager() != null) {
            scrollPosition = ((LinearLayoutManager) recycler_view.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }

        recycler_view.setLayoutManager(mLayoutManager);

        recycler_view.scrollToPosition(scrollPosition);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Adds nothing to the bundle; the list is rebuilt from the server when the view is
        // recreated.
        super.onSaveInstanceState(outState);
    }

    /**
     * Reads list_items from the enclosing fragment directly, so every change to that list must be
     * followed by a notify call. The context must be an AppCompatActivity, because the click
     * handlers cast it to reach the fragment manager.
     */
    class InformationAdapter extends RecyclerView.Adapter<InformationAdapter.ViewHolder> {
        private Context context;

        private InformationAdapter(Context context) {
            this.context = context;
        }

        @Override
        public InformationAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, final int viewType) {

            // Every position uses the same info_row layout; headers and records differ only in
            // which child views are visible.
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.info_row, viewGroup, false);
            return new InformationAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(InformationAdapter.ViewHolder holder, int position) {
            InfoRecord inf_rec = list_items.get(position);

            // Views are recycled, so all optional parts are hidden first. Otherwise a record row
            // could keep the add button or header text from an earlier header bound to the same
            // view.
            holder.section_header.setVisibility(View.GONE);
            holder.inf_add_new.setVisibility(View.GONE);
            holder.inf_value.setVisibility(View.GONE);
            holder.inf_icon.setVisibility(View.GONE);
            holder.inf_arrow.setVisibility(View.GONE);

            // A header shows its section title, which initializeDataSet stored in inf_value. Its
            // add button appears only with permission 400.
            if(inf_rec.row_type.equals("H")){
                holder.section_header.setText(inf_rec.inf_value);
                holder.section_header.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                holder.section_header.setVisibility(View.VISIBLE);

                if(app.user.granted_perms.contains(400)) {
                    holder.inf_add_new.setText(R.string.add_new_info_button);
                    holder.inf_add_new.setVisibility(View.VISIBLE);
                    // The tag carries the section key to the click handler, which reads it back as
                    // a string.
                    holder.inf_add_new.setTag(inf_rec.inf_type);
                    holder.inf_add_new.setOnClickListener(new Button.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String inf_type = v.getTag().toString();
                            addNewButtonClicked(inf_type);
                        }
                    });
                }
            }
            // A record row shows its value and the icon and colour its section chose in
            // InfoRecord.
            if(inf_rec.row_type.equals("R")){
                holder.inf_value.setText(inf_rec.inf_value);
                holder.inf_value.setVisibility(View.VISIBLE);
                holder.inf_value.setTypeface(null, Typeface.NORMAL);
                holder.inf_icon.setImageResource(inf_rec.icon);
                holder.inf_icon.setColorFilter(ContextCompat.getColor(context, inf_rec.icon_color));
                holder.inf_icon.setVisibility(View.VISIBLE);
                holder.inf_arrow.setImageResource(R.drawable.arrow_right);
                holder.inf_arrow.setColorFilter(ContextCompat.getColor(context, R.color.list_chevron_color));
                holder.inf_arrow.setVisibility(View.VISIBLE);
            }
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private final TextView section_header;
            private final ImageView inf_icon;
            private final TextView inf_value;
            private final Button inf_add_new;
            private final ImageView inf_arrow;

            private ViewHolder(View view) {
                super(view);

                // One listener per view for every row; rowClicked ignores taps on headers.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition can return NO_POSITION (-1) while a change is
                        // pending; such a tap is ignored, as list_items.get(-1) would throw.
                        int iPosition = getAdapterPosition();
                        if(iPosition != RecyclerView.NO_POSITION) {
                            rowClicked(iPosition);
                        }
                    }
                });

                section_header = (TextView) view.findViewById(R.id.section_header);
                inf_icon = (ImageView) view.findViewById(R.id.inf_icon);
                inf_value = (TextView) view.findViewById(R.id.inf_value);
                inf_add_new = (Button) view.findViewById(R.id.inf_add_new);
                inf_arrow = (ImageView) view.findViewById(R.id.inf_arrow);
            }
        }
        /**
         * Opens InfoFragment for the section with 0 as the id, instead of a record's inf_id.
         */
        private void addNewButtonClicked(String inf_type) {
            AppCompatActivity hostActivity = (AppCompatActivity) context;
            Fragment fragment = InfoFragment.newInstance(inf_type, 0);
            // The new fragment is added over content_frame, not swapped in, and put on the back
            // stack under "info".
            hostActivity.getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, fragment, "info").addToBackStack("info").commit();
        }
        /**
         * Only "R" rows open a record, passing its section key and server id.
         */
        private void rowClicked(int iPosition) {
            InfoRecord inf_rec = list_items.get(iPosition);
            if(inf_rec.row_type.equals("R")) {
                AppCompatActivity hostActivity = (AppCompatActivity) context;
                Fragment fragment = InfoFragment.newInstance(inf_rec.inf_type, inf_rec.inf_id);
                hostActivity.getSupportFragmentManager().beginTransaction()
                        .add(R.id.content_frame, fragment, "info").addToBackStack("info").commit();
            }
        }
        @Override
        public int getItemCount() {
            return list_items.size();
        }
    }

    /**
     * row_type is "H" for a section header and "R" for a record from the server. Headers carry id
     * 0 and the section title as their value.
     */
    private class InfoRecord{
        private String row_type;
        private int inf_id;
        private String inf_type;
        private String inf_value;
        private int icon;
        private int icon_color;

        private InfoRecord(String row_type, int inf_id, String inf_type, String inf_value){
            this.row_type = row_type;
            this.inf_id = inf_id;
            this.inf_type = inf_type;
            this.inf_value = inf_value;

            // Chooses the icon and colour from inf_type. Any key other than H, P or E, including
            // N, gets the notes icon and N colour.
            if(this.inf_type.equals("H")){
                this.icon = R.drawable.info_icon_health;
                this.icon_color = R.color.info_icon_H;
            }
            else if(this.inf_type.equals("P")){
                this.icon = R.drawable.info_icon_pet;
                this.icon_color = R.color.info_icon_P;
            }
            else if(this.inf_type.equals("E")){
                this.icon = R.drawable.info_icon_emergency;
                this.icon_color = R.color.info_icon_E;
            }
            else{
                this.icon = R.drawable.info_icon_notes;
                this.icon_color = R.color.info_icon_N;
            }
        }
    }
}

/*
 * Shows a paged, scrolling list of events fetched from the server, either current or previous ones
 * depending on the current flag. onCreateView builds the list and asks for the first page, and
 * each reply appends up to limit records to list_items and moves offset to the next page. The
 * adapter always puts a footer row after the records, and binding that footer while has_more is
 * true calls loadMore, so scrolling to the end pulls the next page. reset, updateRecord and
 * deleteRecord change the shown list, and a reset makes any reply still in flight be ignored.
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

public class EventsFragment extends Fragment {
    private static final String TAG = "EventsFragment";
    private Activity activity;
    private App app;

    public boolean needs_reload = false; // set external if we need to reload on resume
    public boolean current = true; // current or historic event array

    /**
     * count, limit and offset mirror the last page reply; offset is already moved to the start of
     * the next page, so getEvents sends it as is.
     */
    private int count = 0;
    private int limit = 0;
    private int offset = 0;
    private boolean has_more = false;
    /**
     * True from a request until its reply is handled; loadMore checks it so repeated footer binds
     * send only one request at a time.
     */
    private boolean is_loading = false;
    private int resets = 0; // counts resets; a page reply is used only if no reset came after its request
    private ArrayList<EventRecord> list_items;

    protected ProgressBar progress;
    protected LinearLayout mainForm;
    protected RecyclerView mRecyclerView;
    protected RecyclerView.LayoutManager mLayoutManager;
    protected EventsAdapter events_adapter;
    protected TextView permNote;

    /**
     * current stays true unless it is set on the returned instance before onCreateView reads it.
     */
    public static EventsFragment newInstance() {
        EventsFragment fragment = new EventsFragment();
        Bundle args = new Bundle();
        return fragment;
    }

    public EventsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // activity and app are kept because the view, the menu and the server calls use them
        // later; the cast needs the host's Application to be an App.
        activity = getActivity();
        app = (App)getActivity().getApplication();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title depends on current, so current must be set before the view is created.
        activity.setTitle(current ? R.string.title_events : R.string.title_previous_events);
        View rootView = inflater.inflate(R.layout.fragment_events, container, false);

        permNote = rootView.findViewById(R.id.permNote);
        // Without permission 900 a note is shown, yet the list is still requested below; the same
        // check decides whether the add menu item is shown.
        if (!app.user.granted_perms.contains(900)) { // eVENTS
            permNote.setText(R.string.visitor_no_permission_3);
            permNote.setVisibility(View.VISIBLE);
        } else {
            permNote.setVisibility(View.GONE);
        }

        // The adapter reads list_items directly, so the list must exist before the adapter is set
        // and the first reply arrives.
        list_items = new ArrayList<>();

        progress = rootView.findViewById(R.id.progress);
        mainForm = rootView.findViewById(R.id.mainForm);

        mRecyclerView = rootView.findViewById(R.id.recyclerView);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(),
                DividerItemDecoration.VERTICAL));
        mLayoutManager = new LinearLayoutManager(getActivity());
        // On this first call the RecyclerView has no layout manager yet, so the scroll position
        // stays 0.
        setRecyclerViewLayoutManager();

        // Create the adapter and bind it to the list:
        events_adapter = new EventsAdapter(activity);
        mRecyclerView.setAdapter(events_adapter);

        // When offset is 0 this is a first page request, sent with the form hidden behind the
        // progress bar.
        getEvents();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        activity.setTitle(current ? R.string.title_events : R.string.title_previous_events);
        // The flag is cleared before reloading so a later resume does not reload again; reset
        // drops any pending reply and getEvents starts from offset 0.
        if(needs_reload){
            needs_reload = false;
            reset();
            getEvents();
        }
    }

    /**
     * Resets paging to the first page and empties the list; the adapter then reports only the
     * footer until the next reply. A reply still in flight is dropped when it arrives.
     */
    public void reset(){
        resets++;
        count = 0;
        limit = 0;
        offset = 0;
        has_more = false;
        is_loading = false;
        list_items.clear();
        events_adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared first so items already in the menu do not stay beside this fragment's items.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.events_menu, menu);
        MenuItem item = menu.findItem(R.id.menu_add_event);
        item.getIcon().setTint(getResources().getColor(R.color.action_bar_add_icon));
        // The add item is only made visible for the current list with permission 900; otherwise it
        // keeps the visibility the menu resource gives it.
        if(current && app.user.granted_perms.contains(900)){ // eVENTS
            item.setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // EventFragment is opened with id 0 rather than a record's ev_id, added over content_frame
        // and stacked as event so Back returns here.
        if (id == R.id.menu_add_event) {
            AppCompatActivity act = (AppCompatActivity)activity;
            EventFragment evFrag = EventFragment.newInstance(0);
            act.getSupportFragmentManager().beginTransaction().add(R.id.content_frame, evFrag).addToBackStack("event").commit();
        }

        // Returns false even when handled, so normal menu processing goes on to other handlers.
        return false;
    }

    private void getEvents(){
        // Only the first page hides mainForm behind the progress bar; later pages show the spinner
        // in the footer row instead.
        if(offset == 0){ // hide form during first load
            ((MainActivity) getActivity()).showProgress(true, mainForm, progress);
        }
        is_loading = true;

        HashMap<String, String> post_data = new HashMap<>();
        post_data.put("offset", String.valueOf(offset));

        // current picks the server action; both actions get the same offset parameter.
        String action = "events";
        if(! current){
            action = "previous_events";
        }
        // Snapshot of the reset count: if a reset runs before the reply, e.g. request sent at 2
        // and reset makes it 3, the counts differ and the reply is dropped.
        final int request_resets = resets;
        app.server.httpPostRequest(activity, action, post_data, new Server.HttpReplyCallbackInterface() {
            @Override
            public void httpReplyReceived(JSONObject json_res) throws JSONException {
                if(request_resets == resets){
                    httpReplyGetEvents(json_res);
                }
            }
        });
    }

    public void httpReplyGetEvents(JSONObject json_res) throws JSONException {
        // offset still holds the requested offset here, so 0 marks the first page whose progress
        // bar must be hidden again.
        if(offset == 0){
            ((MainActivity) getActivity()).showProgress(false, mainForm, progress);
        }
        is_loading = false;

        // Two res flags are checked, the outer one on the reply and the inner one inside data;
        // either false shows its msg in a dialog.
        if(json_res.getBoolean("res")){
            JSONObject res = json_res.getJSONObject("data");
            if(res.getBoolean("res")){
                count = res.getInt("count");
                limit = res.getInt("limit");
                // The next offset comes from the server's echoed offset plus limit, e.g. offset 20
                // with limit 20 gives 40 for the next request.
                offset = res.getInt("offset") + limit;
                // count is the number of records in this reply: the server sends up to limit + 1,
                // the extra one telling that a further page exists. The footer keeps calling
                // loadMore while has_more is true.
                has_more = count > limit;
                if( count >= 1 ){
                    int starting_index = list_items.size(); // we'll append records to the existing list
                    JSONArray records = res.getJSONArray("records");
                    for(int i = 0; i < records.length(); i++)
                    {
                        // With limit 20 and 21 records, indices 0 to 19 are added and index 20
                        // only sets has_more.
                        if(i < limit){
                            JSONObject record = records.getJSONObject(i);
                            int ev_id = record.getInt("ev_id");
                            String ev_name = record.getString("ev_name");
                            int ev_deleted = 0;
                            // ev_deleted is read only for previous events; current events are
                            // stored as not deleted.
                            if(! current){
                                ev_deleted = record.getInt("ev_deleted");
                            }
                            list_items.add( new EventRecord(ev_id, ev_name, ev_deleted));
                        }
                    }

                    // Rebinding the whole set also rebinds the footer, which calls loadMore again
                    // while has_more is true.
                    events_adapter.notifyDataSetChanged();
                }
            }else{
                // The dialog can't be dismissed without pressing OK, which pops the back stack and
                // leaves this screen.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setCancelable(false);
                builder.setTitle(R.string.error_alert_title);
                builder.setMessage(res.getString("msg"));
                // user accepts error and goes back
                builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            MainActivity mainAct = ((MainActivity)getActivity());
                            mainAct.popBackStackImmediate();
                        }
                    }
                );
                AlertDialog alert_dialog = builder.create();
                alert_dialog.show();
            }
        }else{
            // Same handling as the inner failure, with the message taken from the outer reply.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setCancelable(false);
            builder.setTitle(R.string.error_alert_title);
            builder.setMessage(json_res.getString("msg"));
            // user accepts error and goes back
            builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity mainAct = ((MainActivity)getActivity());
                        mainAct.popBackStackImmediate();
                    }
                }
            );
            AlertDialog alert_dialog = builder.create();
            alert_dialog.show();
        }
    }

    /**
     * Keeps the first fully visible item in view when the layout manager is swapped.
     */
    public void setRecyclerViewLayoutManager() {
        int scrollPosition = 0;

        if (mRecyclerView.getLayoutManager() != null) {
            scrollPosition = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.scrollToPosition(scrollPosition);
    }

    private void loadMore(){
        // Both the footer and the last row can ask for more during one layout pass, so a pending
        // request blocks a second one.
        if(! is_loading){
            getEvents();
        }
    }

    public void updateRecord(int ev_id, String ev_name){
        // Scan list for id and update the name
        for(int i=0; i < list_items.size(); i++){
            // Only the first match is renamed; an id not in the list changes nothing and notifies
            // nothing.
            if(list_items.get(i).ev_id == ev_id){
                list_items.get(i).ev_name = ev_name;
                events_adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Removes the first record with a matching id; if it was the last one, only the footer is
     * left and shows the no records text.
     */
    public void deleteRecord(int ev_id){
        // Scan list for id and remove it
        for(int i=0; i < list_items.size(); i++){
            if(list_items.get(i).ev_id == ev_id){
                list_items.remove(i);
                events_adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * An inner class so it can read list_items, has_more and current and call loadMore directly;
     * view type 0 is a record row and 1 the footer.
     */
    class EventsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Context context;

        private EventsAdapter(Context context) {
            this.context = context;
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder{
            private final ImageView ev_icon;
            private final TextView ev_name;
            private final TextView ev_deleted;
            private final ImageView ev_arrow;
            private final ImageView ev_edit_icon;

            private ItemViewHolder(View view) {
                super(view);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition is NO_POSITION while the row is being removed or
                        // rebound, so clicks then are ignored.
                        if(getAdapterPosition() != RecyclerView.NO_POSITION){
                            rowClicked("visitors", getAdapterPosition());
                        }
                    }
                });
                ev_icon = view.findViewById(R.id.ev_icon);
                ev_name = view.findViewById(R.id.ev_name);
                ev_deleted = view.findViewById(R.id.ev_deleted);
                ev_arrow = view.findViewById(R.id.ev_arrow);

                ev_edit_icon = view.findViewById(R.id.ev_edit_icon);
                // The edit icon has its own listener, so a tap on it opens the editor rather than
                // the visitors list.
                ev_edit_icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(getAdapterPosition() != RecyclerView.NO_POSITION){
                            rowClicked("edit", getAdapterPosition());
                        }
                    }
                });
            }
        }

        public class IndicatorViewHolder extends RecyclerView.ViewHolder {
            private final TextView result_end;
            private final ProgressBar loading_indicator;

            private IndicatorViewHolder(View view) {
                super(view);
                result_end = view.findViewById(R.id.result_end);
                loading_indicator = view.findViewById(R.id.loading_indicator);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, final int view_type) {
            // The type comes from getItemViewType, which gives 0 for every position before the
            // last.
            if(view_type == 0) { // Construct a row (viewType == ITEM)
                View row_view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.event_row, viewGroup, false);
                return new EventsFragment.EventsAdapter.ItemViewHolder(row_view);
            } else { // Construct a footer (viewType == FOOTER)
                View row_view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_end, viewGroup, false);
                return new EventsFragment.EventsAdapter.IndicatorViewHolder(row_view);
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
            // Positions past the last record belong to the footer; with an empty list that is
            // position 0.
            if (position > list_items.size() - 1) {
                final IndicatorViewHolder indicatorViewHolder = (IndicatorViewHolder) viewHolder;

                // Both footer views are hidden first because a recycled footer may still show its
                // previous state.
                indicatorViewHolder.result_end.setVisibility(View.GONE);
                indicatorViewHolder.loading_indicator.setVisibility(View.GONE);

                if (has_more) {
                    indicatorViewHolder.loading_indicator.setVisibility(View.VISIBLE);
                    loadMore();
                }else{
                    indicatorViewHolder.result_end.setVisibility(View.VISIBLE);
                    // The empty list text is shown only once has_more is false, that is after a
                    // reply reported no further page.
                    if(list_items.size() == 0){
                        indicatorViewHolder.result_end.setText(R.string.notifications_no_records);
                    }else{
                        indicatorViewHolder.result_end.setText(R.string.notifications_no_more_records);
                    }
                }
            }else{
                final ItemViewHolder itemViewHolder = (ItemViewHolder) viewHolder;

                EventRecord record = list_items.get(position);

                itemViewHolder.ev_name.setText(record.ev_name);

                // Deleted previous events show a marker in place of the arrow, matching
                // rowClicked, which opens no visitors list for them.
                if(record.ev_deleted == 1){
                    itemViewHolder.ev_deleted.setVisibility(View.VISIBLE);
                    itemViewHolder.ev_arrow.setVisibility(View.GONE);
                }else{
                    itemViewHolder.ev_deleted.setVisibility(View.GONE);
                    itemViewHolder.ev_arrow.setVisibility(View.VISIBLE);
                }

                itemViewHolder.ev_icon.setImageResource(record.icon);
                itemViewHolder.ev_icon.setColorFilter(ContextCompat.getColor(context, record.icon_color));
                if((position == getItemCount() - 1) && has_more){
                    loadMore();
                }
            }
        }

        @Override
        public int getItemCount() {
            if(list_items.size() == 0){
                return 1; // the footer alone, which shows the no records text
            }else {
                // One extra position is kept for the footer row.
                return list_items.size() + 1;
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The last position is always the footer: with 3 records positions 0 to 2 are rows and
            // 3 is the footer.
            if (position == getItemCount() - 1) {
                return 1; // Return a footer
            } else {
                return 0; // Return a row
            }
        }

        /**
         * action comes from the row listeners; position is the adapter position, which equals the
         * list index because the footer is last.
         */
        private void rowClicked(String action, int position){
            if(action.equals("edit")){
                EventRecord record = list_items.get(position);
                // The context passed in is the hosting activity, cast here to reach its fragment
                // manager.
                AppCompatActivity act = (AppCompatActivity)this.context;
                EventFragment evFrag = EventFragment.newInstance(record.ev_id);
                // Previous events open the editor with can_edit cleared.
                if(! current){
                    evFrag.can_edit = false;
                }
                act.getSupportFragmentManager().beginTransaction().add(R.id.content_frame, evFrag, "event").addToBackStack("event").commit();
            }else{ // 'visitors'
                EventRecord record = list_items.get(position);
                // Deleted events open nothing.
                if(record.ev_deleted != 1) {
                    AppCompatActivity act = (AppCompatActivity) this.context;
                    VisitorsFragment visitorsFrag = VisitorsFragment.newInstance(3, record.ev_id, record.ev_name);
                    // Previous events open the visitors list with its current flag false.
                    if(! current){
                        visitorsFrag.current = false;
                    }
                    act.getSupportFragmentManager().beginTransaction().add(R.id.content_frame, visitorsFrag, "visitors").addToBackStack("visitors").commit();
                }
            }
        }
    }

    /**
     * One list row; every record gets the same icon and colour resources, and updateRecord changes
     * ev_name in place.
     */
    private class EventRecord{
        private int ev_id;
        private String ev_name;
        private int ev_deleted;
        private int icon;
        private int icon_color;

        private EventRecord(int id, String name, int deleted) {
            ev_id = id;
            ev_name = name;
            ev_deleted = deleted;
            icon = R.drawable.event_icon;
            icon_color = R.color.visitor_icon_3;
        }
    }
}

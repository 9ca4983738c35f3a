/*
 * Shows a paged list of live requests from the server's "live_requests" call and lets the user
 * accept or deny requests that are still inside their response window. getRecords posts the
 * last_id already shown, httpReplyGetRecords appends the returned rows and updates last_id and
 * has_more, and the adapter's trailing list end row calls loadMore whenever it is bound while
 * has_more is true, so scrolling to the bottom drives paging. reset clears the list and paging
 * state and bumps resets so that page replies to earlier requests are ignored. Accept and deny
 * post "live_request_response" behind a blocking dialog, which httpReplyRequestResponse either
 * closes after updating the row or turns into an error message. The fragment and its inner adapter
 * share list_items, has_more and is_loading.
 */
package com.evlerel.system.evlerel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveFragment extends Fragment {

    private static final String TAG = "LiveFragment";


    /**
     * Both are cached in onCreate; app.server sends every request and app.user supplies
     * community_time and live_response_window.
     */
    private Activity activity;
    private App app;

    /**
     * aa_id of the last record added, sent as "last_id" to ask for the next page; 0 means the
     * first page, which also decides whether the full-screen progress is shown and hidden.
     */
    private int last_id = 0;
    /**
     * count and limit hold the values from the latest successful page reply and decide has_more.
     */
    private int count = 0;
    private int limit = 0;
    /**
     * Read by the adapter when it binds the list end row: true shows the loading spinner and
     * fetches the next page, false shows the end text.
     */
    private boolean has_more;
    /**
     * Counts resets; a page reply is used only if no reset came after its request was sent.
     */
    private int resets = 0;
    /**
     * Keeps loadMore from sending a second request. It is set by getRecords and by the accept and
     * deny calls, and cleared by either reply handler, so no page is fetched while a response
     * request is pending.
     */
    private boolean is_loading;
    /**
     * Position and response code (1 accept, 2 deny) held from the button click until
     * httpReplyRequestResponse writes the code into that row's record.
     */
    private int pending_response_position;
    private int pending_response_response;

    /**
     * Rebuilt on every accept or deny, so the reply handler always edits the newest dialog.
     */
    private AlertDialog response_dialog;
    private AlertDialog.Builder response_dialog_builder;
    protected ProgressBar progress;
    protected LiveRequestAdapter live_request_adapter;
    protected RecyclerView.LayoutManager mLayoutManager;
    protected RecyclerView mRecyclerView;
    /**
     * Records in display order; adapter position i shows list_items.get(i), and position
     * list_items.size() is the list end row.
     */
    private ArrayList<LiveRequestRecord> list_items;


    /**
     * Arguments are attached but left empty; the fragment reads none.
     */
    public static LiveFragment newInstance() {
        LiveFragment fragment = new LiveFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public LiveFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is attached by onCreate, so getActivity is non-null here and the cast App
        // instance is reused by every request.
        activity = getActivity();
        app = (App)activity.getApplication();
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity.setTitle(R.string.title_live);

        View rootView = inflater.inflate(R.layout.fragment_live, container, false);

        // The list must exist before the adapter is attached, since getItemCount reads its size.
        list_items = new ArrayList<LiveRequestRecord>();

        progress = rootView.findViewById(R.id.progress);

        mRecyclerView = rootView.findViewById(R.id.live_recycler_view);

        // Add dividers
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(dividerItemDecoration);

        // Layout manager specifies how the items within the RecyclerView will be arranged
        mLayoutManager = new LinearLayoutManager(getActivity());

        // No layout manager is set yet at this point, so the saved scroll position is 0.
        setRecyclerViewLayoutManager();

        // Designate a unique Adapter that specifies how to create views
        live_request_adapter = new LiveRequestAdapter(activity);
        mRecyclerView.setAdapter(live_request_adapter);

        final SwipeRefreshLayout pull_to_refresh = rootView.findViewById(R.id.pull_to_refresh);
        pull_to_refresh.setOnRefreshListener(
            new SwipeRefreshLayout.OnRefreshListener() {

                @Override
                public void onRefresh() {
                    // The swipe spinner is stopped at once; loading is instead shown by
                    // showProgress, because last_id is 0 after reset.
                    pull_to_refresh.setRefreshing(false);
                    refresh();
                }
            }
        );

        // The view is made again on return from the back stack, with a new empty list, so paging
        // starts again from the first page.
        reset();

        // Must come after reset, which needs list_items, the adapter and mRecyclerView to exist.
        getRecords();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        // Clearing first keeps items added by other screens out of this menu.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.live_menu, menu);

        MenuItem refresh_menu = menu.findItem(R.id.menu_refresh);
        // Tints the refresh icon with a color from the app resources.
        refresh_menu.getIcon().setTint(getResources().getColor(R.color.action_bar_refresh_icon));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A single case, so the missing break has no effect; false is returned even after a
        // refresh, so the item is never reported as handled.
        switch (item.getItemId())
        {
            case R.id.menu_refresh:
            refresh();
        }

        return false;
    }

    /**
     * Clears paging state, then fetches the first page again, which shows the full-screen progress
     * because last_id is back to 0.
     */
    private void refresh() {
        reset();
        getRecords();
    }

    /**
     * Needs the views from onCreateView. is_loading goes back to false so the following getRecords
     * is not blocked by a request that was still open.
     */
    public void reset()
    {
        last_id = 0;
        count = 0;
        limit = 0;
        has_more = false;
        is_loading = false;
        resets++;
        // Both the list and the adapter are cleared together; getItemCount then returns 1, the
        // list end row alone.
        list_items.clear();
        live_request_adapter.notifyDataSetChanged();
        // The list is empty here, so position 0 is the list end row.
        mRecyclerView.scrollToPosition(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.setTitle(R.string.title_live);
    }

    /**
     * Swaps in mLayoutManager while keeping the first fully visible row at the top.
     */
    public void setRecyclerViewLayoutManager() {
        int scrollPosition = 0;

        // If a layout manager has already been set, get current scroll position.
        if (mRecyclerView.getLayoutManager() != null) {
            scrollPosition = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.scrollToPosition(scrollPosition);
    }

    private void getRecords()
    {
        // Only the first page hides the list behind the full-screen progress; later pages show the
        // spinner in the list end row instead.
        if (last_id == 0) showProgress(true);

        is_loading = true;

        HashMap<String, String> form_data = new HashMap<>();
        // For example, after a page whose last kept record had aa_id 57, the next request sends
        // "57".
        form_data.put("last_id", String.valueOf(last_id));
        final int request_resets = resets;
        app.server.httpPostRequest(activity, "live_requests", form_data, new Server.HttpReplyCallbackInterface() {
            @Override
            public void httpReplyReceived(JSONObject reply) throws JSONException {
                // A reply to a request sent before a refresh belongs to the list it cleared.
                if (request_resets == resets) httpReplyGetRecords(reply);
            }
        });
    }

    // called from onBindViewHolder in LiveRequestAdapter when the list end row is bound
    private void loadMore() {
        // The end row can be bound again while a page is loading, for example on scrolling, and
        // this check stops a duplicate request.
        if (!is_loading) getRecords();
    }

    /**
     * Expects an outer "res" and "msg", then a "data" object with its own "res" and "msg", and on
     * success "count", "limit" and a "records" array.
     */
    public void httpReplyGetRecords(JSONObject reply) throws JSONException
    {
        // A reply that arrives after the user left the screen has no screen left to show it on.
        if (!isAdded()) return;

        // last_id is still 0 when the first page's reply arrives, since it is only updated further
        // down, so this hides exactly the progress getRecords showed.
        if (last_id == 0) showProgress(false);

        is_loading = false;

        // Outer failure: a dialog that can't be dismissed shows the message, and its OK button
        // pops the back stack, leaving this screen. has_more and the list stay as they were.
        if (!reply.getBoolean("res"))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setCancelable(false);
            builder.setTitle(R.string.error_alert_title);
            builder.setMessage(reply.getString("msg"));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id)
                {
                    ((MainActivity)getActivity()).popBackStackImmediate();
                }
            });
            builder.create().show();

        }
        else
        {
            JSONObject data = reply.getJSONObject("data");

            // The server answered but refused the request; handled the same way as the outer
            // failure.
            if (!data.getBoolean("res"))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setCancelable(false);
                builder.setTitle(R.string.error_alert_title);
                builder.setMessage(data.getString("msg"));
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        ((MainActivity)getActivity()).popBackStackImmediate();
                    }
                });
                builder.create().show();
            }
            else
            {
                count = data.getInt("count");
                limit = data.getInt("limit");

                // For example, count 30 and limit 25 give true, so the end row asks for another
                // page; count 25 and limit 25 give false.
                has_more = (count > limit) ? true : false;

                // if there are no results, don't add anything
                if (count >= 1)
                {
                    // starting row for result set result inserts
                    int initial_count = list_items.size();

                    JSONArray records = data.getJSONArray("records");

                    for (int i = 0; i < records.length(); i++)
                    {
                        // just throwing away entries beyond limit entries.
                        if (i < limit)
                        {
                            JSONObject record = records.getJSONObject(i);

                            int aa_id = record.getInt("aa_id");
                            String aa_vi_name = record.getString("aa_vi_name");
                            JSONObject aa_request_time = record.getJSONObject("aa_request_time");
                            int aa_response = record.getInt("aa_response");
                            int aa_action = record.getInt("aa_gu_action");

                            list_items.add(
                                new LiveRequestRecord(
                                    aa_id,
                                    aa_vi_name,
                                    aa_request_time,
                                    aa_response,
                                    aa_action
                                )
                            );

                            // Overwritten on each kept record, so it ends as the last kept
                            // record's aa_id in the order the server sent them.
                            last_id = aa_id;
                        }
                    }

                    // The added rows are inserted before the list end row, which is rebound for the
                    // new has_more.
                    live_request_adapter.notifyItemRangeInserted(initial_count, list_items.size() - initial_count);
                    // For example, 25 rows plus 25 new ones: the range inserted starts at 25 with
                    // length 25, and the end row now at position 50 is rebound.
                    live_request_adapter.notifyItemChanged(list_items.size());
                }
            }
        }
    }


    // called by the accept button click listener set in onBindViewHolder
    public void acceptButtonClicked(String aa_id, int position) {
        // position is the adapter position captured when the row was bound and is used in the
        // reply to pick the record to update.
        pending_response_position = position;
        pending_response_response = 1;

        // Shown before the request is sent, so the user can't press another button until the reply
        // arrives.
        createResponseDialog();

        // Also blocks loadMore while the response request is open; httpReplyRequestResponse clears
        // it.
        is_loading = true;

        HashMap<String, String> form_data = new HashMap<>();
        form_data.put("aa_id", aa_id);
        form_data.put("response", "1");
        app.server.httpPostRequest(activity, "live_request_response", form_data, new Server.HttpReplyCallbackInterface() {
            @Override
            public void httpReplyReceived(JSONObject reply) throws JSONException {
                // The reply goes to httpReplyRequestResponse, which uses the pending position and
                // response saved above.
                httpReplyRequestResponse(reply);
            }
        });
    }

    // called by the deny button click listener set in onBindViewHolder
    public void denyButtonClicked(String aa_id, int position) {
        // Same flow as acceptButtonClicked with response code 2.
        pending_response_position = position;
        pending_response_response = 2;

        createResponseDialog();

        is_loading = true;

        HashMap<String, String> form_data = new HashMap<>();
        form_data.put("aa_id", aa_id);
        form_data.put("response", "2");
        app.server.httpPostRequest(activity, "live_request_response", form_data, new Server.HttpReplyCallbackInterface() {
            @Override
            public void httpReplyReceived(JSONObject reply) throws JSONException {
                httpReplyRequestResponse(reply);
            }
        });
    }

    /**
     * Builds a dialog that can't be cancelled by back or an outside touch, and whose OK button
     * starts disabled, so it stays until the reply handler either enables OK or cancels it.
     */
    public void createResponseDialog()
    {
        // setup the processing dialog
        response_dialog_builder = new AlertDialog.Builder(getContext());
        response_dialog = response_dialog_builder.create();
        response_dialog.setCancelable(false);
        response_dialog.setTitle(R.string.live_processing_dialog_title);
        response_dialog.setMessage(getString(R.string.live_processing_dialog_body));
        response_dialog.setButton(Dialog.BUTTON_POSITIVE, getString(android.R.string.ok),
            new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int whichButton)
               {
                    response_dialog.cancel();
               }
            }
        );

        response_dialog.show();
        // getButton only returns the button once the dialog has been shown, so this must follow
        // show().
        response_dialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
    }

    /**
     * On either failure the dialog shows the server message and OK is enabled so the user can
     * close it; the row is left unchanged.
     */
    public void httpReplyRequestResponse(JSONObject reply) throws JSONException
    {
        is_loading = false;

        if (!reply.getBoolean("res"))
        {
            response_dialog.setMessage(reply.getString("msg"));
            response_dialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
        }
        else
        {
            JSONObject data = reply.getJSONObject("data");

            if (!data.getBoolean("res"))
            {
                response_dialog.setMessage(data.getString("msg"));
                response_dialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
            }
            else
            {
                // success, update the affected record
                list_items.get(pending_response_position).aa_response = pending_response_response;
                // Rebinding the row with a non-zero aa_response hides the buttons and shows the
                // accepted or denied label.
                live_request_adapter.notifyItemChanged(pending_response_position);

                // done with the dialog
                response_dialog.cancel();
            }
        }
    }

    /**
     * Swaps the list and the progress bar with a short fade, taking the duration from the platform
     * short animation time.
     */
    private void showProgress(boolean show)
    {
        App.hideKeyboard(activity);

        // Shorten the animation duration
        int short_animation_time = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility is set before the fade starts and again when it ends, so each view finishes
        // in the state that matches show.
        mRecyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
        mRecyclerView.animate().setDuration(short_animation_time).alpha(
            show ? 0 : 1).setListener(
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mRecyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
                    }
                }
        );

        progress.setVisibility(show ? View.VISIBLE : View.GONE);
        progress.animate().setDuration(short_animation_time).alpha(
                show ? 1 : 0).setListener(
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        progress.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                }
        );
    }

    /**
     * One row's data. aa_response is 0 while waiting, 1 for accepted and any other value for
     * denied; aa_action is 0 for none, 1 for admitted and any other value for denied, as the
     * adapter draws them.
     */
    class LiveRequestRecord
    {
        private int aa_id;
        private String aa_vi_name;
        private Calendar aa_request_time = Calendar.getInstance();
        private int aa_response;
        private int aa_action;
        private int icon;
        private int icon_color;

        private LiveRequestRecord(int id, String vi_name, JSONObject request_time_object, int response, int action) {
            aa_id = id;
            aa_vi_name = vi_name;

            // Defaults come from community_time, and each field is replaced in order until a
            // getInt fails; if "D" is missing, year and month come from the object while day, hour
            // and minute keep the community_time values.
            int year = app.user.community_time.get(Calendar.YEAR);
            int month = app.user.community_time.get(Calendar.MONTH);
            int day = app.user.community_time.get(Calendar.DAY_OF_MONTH);
            // HOUR_OF_DAY, as set() takes the hour as the hour of day.
            int hour = app.user.community_time.get(Calendar.HOUR_OF_DAY);
            int minute = app.user.community_time.get(Calendar.MINUTE);

            try {
                year = request_time_object.getInt("Y");
                // "M" is 1-based while Calendar months start at 0, so M = 1 becomes 0, January.
                month = request_time_object.getInt("M") - 1;
                day = request_time_object.getInt("D");
                hour = request_time_object.getInt("h");
                minute = request_time_object.getInt("m");
            } catch (JSONException e) {

            }

            // set() leaves seconds and milliseconds as they were when Calendar.getInstance()
            // created the record.
            aa_request_time.set(year, month, day, hour, minute);

            aa_response = response;
            aa_action = action;

            // Every record gets the same icon; only its tint changes, by whether the window is
            // still open.
            icon = R.drawable.live_request_icon;
        }
    }

    /**
     * Shows one row per record plus one trailing list end row, which holds either the loading
     * spinner or the end text.
     */
    class LiveRequestAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private Context context;

        private LiveRequestAdapter(Context activity_context) {
            context = activity_context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int view_type) {

            // View type 0 inflates a record row; any other value inflates the list end row.
            RecyclerView.ViewHolder viewHolder;

            // list item
            if (view_type == 0)
            {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.live_request_row, parent, false);
                viewHolder = new ItemViewHolder(view);
            }
            else
            {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_end, parent, false);
                viewHolder = new IndicatorViewHolder(view);
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            // Positions past the last record belong to the list end row; with an empty list that
            // is position 0.
            if (position > (list_items.size() - 1)) {

                IndicatorViewHolder indicator = (IndicatorViewHolder)holder;

                // make all components hidden by default
                // the appropriate components will be made visible based on the value of "has_more" below
                indicator.result_end.setVisibility(View.GONE);
                indicator.loading_indicator.setVisibility(View.GONE);

                if (has_more)
                {
                    // show progress dialog while more records are fetched
                    // and call for the next batch of records
                    indicator.loading_indicator.setVisibility(View.VISIBLE);
                    // Binding this row is what starts loading the next page; is_loading in
                    // loadMore keeps repeated binds from sending more than one request.
                    loadMore();
                }
                else
                {
                    // show the end of list message
                    indicator.result_end.setVisibility(View.VISIBLE);
                    // An empty list gets the no records text, otherwise the no more records text.
                    if (list_items.size() == 0)
                    {
                        indicator.result_end.setText(R.string.live_no_records);
                    }
                    else
                    {
                        indicator.result_end.setText(R.string.live_no_more_records);
                    }
                }
            } else {

                // Reused holders keep older state, so every label, color and visibility is set
                // again on each bind.
                ItemViewHolder item = (ItemViewHolder)holder;

                // The window test reads live_response_window as minutes: with a value of 5, a
                // request made less than 300 000 ms before community_time is active, and one made
                // earlier is shown as expired.
                LiveRequestRecord record = list_items.get(position);

                // set initial visibility for response labels and buttons
                item.aa_actions_layout.setVisibility(View.GONE);
                item.aa_buttons_layout.setVisibility(View.GONE);

                // set the name of the visitor
                item.aa_vi_name.setText(record.aa_vi_name);

                // format time of the request based on system settings
                String request_time = DateFormat.getDateTimeInstance(
                    DateFormat.MEDIUM,
                    DateFormat.SHORT
                ).format(record.aa_request_time.getTime());

                // set time of the request
                item.aa_request_time.setText(request_time);

                // set the request icon
                item.aa_icon.setImageResource(record.icon);

                // get current time
                Long current_time = app.user.community_time.getTimeInMillis();
                // get request time
                Long request_time_millis = record.aa_request_time.getTimeInMillis();

                // if response window has not expired yet (greater than current time)
                if ((current_time - (app.user.live_response_window*60.0*1000.0)) < request_time_millis)
                {
                    // set active color icon
                    item.aa_icon.setColorFilter(ContextCompat.getColor(context, R.color.live_request_icon_active));

                    // if waiting for a response
                    if (record.aa_response == 0)
                    {
                        // show accept/deny buttons
                        item.aa_actions_layout.setVisibility(View.GONE);
                        // Only a waiting request inside the window gets the accept and deny
                        // buttons.
                        item.aa_buttons_layout.setVisibility(View.VISIBLE);

                        // set accept button click listener
                        item.aa_accept_button.setTag(record.aa_id);
                        // The tag carries the record's aa_id, sent as its string form; position is
                        // the final bind-time value.
                        item.aa_accept_button.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    acceptButtonClicked(view.getTag().toString(), position);
                                }
                            }
                        );

                        // set deny button click listener
                        item.aa_deny_button.setTag(record.aa_id);
                        item.aa_deny_button.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    denyButtonClicked(view.getTag().toString(), position);
                                }
                            }
                        );
                    }
                    else
                    {
                        // show the response
                        item.aa_actions_layout.setVisibility(View.VISIBLE);

                        // set the text labels for the response
                        if (record.aa_response == 1)
                        {
                            // Response 1 shows accepted; any other non-zero value shows denied.
                            item.aa_response.setText(R.string.live_accepted_text);
                            item.aa_response.setTextColor(getResources().getColor(R.color.live_accept));
                        }
                        else
                        {
                            item.aa_response.setText(R.string.live_denied_text);
                            item.aa_response.setTextColor(getResources().getColor(R.color.live_deny));
                        }

                        // set the text labels for the action
                        if (record.aa_action == 0)
                        {
                            // Action 0 leaves the action label empty.
                            item.aa_action.setText("");
                            item.aa_action.setTextColor(getResources().getColor(R.color.live_no_response));
                        }
                        else if (record.aa_action == 1)
                        {
                            item.aa_action.setText(R.string.live_guard_admitted);
                            item.aa_action.setTextColor(getResources().getColor(R.color.live_accept));
                        }
                        else
                        {
                            item.aa_action.setText(R.string.live_guard_denied);
                            item.aa_action.setTextColor(getResources().getColor(R.color.live_deny));
                        }
                    }
                }
                // response window has expired (less than current time)
                else
                {
                    // set in active color icon
                    item.aa_icon.setColorFilter(ContextCompat.getColor(context, R.color.live_request_icon_inactive));

                    // show the response
                    item.aa_actions_layout.setVisibility(View.VISIBLE);

                    // set the text labels for the response
                    if (record.aa_response == 0)
                    {
                        // Outside the window a request that got no answer shows the no response
                        // text instead of buttons.
                        item.aa_response.setText(R.string.live_no_response_text);
                        item.aa_response.setTextColor(getResources().getColor(R.color.live_no_response));
                    }
                    else if (record.aa_response == 1)
                    {
                        item.aa_response.setText(R.string.live_accepted_text);
                        item.aa_response.setTextColor(getResources().getColor(R.color.live_accept));
                    }
                    else
                    {
                        item.aa_response.setText(R.string.live_denied_text);
                        item.aa_response.setTextColor(getResources().getColor(R.color.live_deny));
                    }

                    // set the text labels for the action
                    if (record.aa_action == 0)
                    {
                        item.aa_action.setText("");
                        item.aa_action.setTextColor(getResources().getColor(R.color.live_no_response));
                    }
                    else if (record.aa_action == 1)
                    {
                        item.aa_action.setText(R.string.live_guard_admitted);
                        item.aa_action.setTextColor(getResources().getColor(R.color.live_accept));
                    }
                    else
                    {
                        item.aa_action.setText(R.string.live_guard_denied);
                        item.aa_action.setTextColor(getResources().getColor(R.color.live_deny));
                    }
                }
            }
        }

        /**
         * For example, 25 records give 26 rows, with the end row at position 25.
         */
        @Override
        public int getItemCount() {
            // one extra row for the list end, which alone shows the no records text for an empty list
            return list_items.size() + 1;
        }

        // return the view type of the row
        // 0 for normal list item and 1 for the list end
        @Override
        public int getItemViewType(int position) {
            // The last position is always the list end row, so an empty list has just that row.
            if (position == (getItemCount() - 1)) {
                return 1;
            } else {
                return 0;
            }
        }

        // loading indicator shown at the end of the list when more pages of records are being loaded
        public class IndicatorViewHolder extends RecyclerView.ViewHolder {

            /**
             * result_end shows the end text; loading_indicator is shown while has_more is true.
             */
            private final TextView result_end;
            private final ProgressBar loading_indicator;

            private IndicatorViewHolder(View view) {
                super(view);
                result_end = view.findViewById(R.id.result_end);
                loading_indicator = view.findViewById(R.id.loading_indicator);
            }
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {

            private final ImageView aa_icon;
            private final TextView aa_vi_name;
            private final TextView aa_request_time;
            private final LinearLayout aa_actions_layout;
            private final TextView aa_response;
            private final TextView aa_action;
            private final RelativeLayout aa_buttons_layout;
            private final Button aa_accept_button;
            private final Button aa_deny_button;

            private ItemViewHolder(View view) {
                super(view);
                // Views are looked up once per holder and reused on every bind.
                aa_icon = view.findViewById(R.id.aa_icon);
                aa_vi_name = view.findViewById(R.id.aa_vi_name);
                aa_request_time = view.findViewById(R.id.aa_request_time);
                aa_actions_layout = view.findViewById(R.id.aa_actions_layout);
                aa_response = view.findViewById(R.id.aa_response);
                aa_action = view.findViewById(R.id.aa_action);
                aa_buttons_layout = view.findViewById(R.id.aa_buttons_layout);
                aa_accept_button = view.findViewById(R.id.aa_accept_button);
                aa_deny_button = view.findViewById(R.id.aa_deny_button);

                // list itemview click listener
                view.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // getAdapterPosition gives the row's position at the time of the
                            // click.
                            rowClicked(getAdapterPosition());
                        }
                    }
                );
            }
        }

        public void rowClicked(int i) {
            // called by the row click listener in ItemViewHolder
            // currently not doing anything here
        }
    }
}

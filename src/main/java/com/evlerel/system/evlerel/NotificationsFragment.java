/*
 * Shows the user's notifications as a paged list loaded from the server's "notifications" request,
 * with pull-to-refresh and a refresh menu item that clear the list and start again from the first
 * page. getRecords posts the paging cursor last_id, and httpReplyGetRecords appends at most limit
 * records to list_items and moves last_id to the last one kept. The adapter's footer row calls
 * loadMore whenever it is bound while has_more is set, so scrolling to the end of the list drives
 * paging. is_loading keeps a second request from starting while one is outstanding, and the resets
 * counter lets getRecords drop replies from before a reset. Tapping an access or blast
 * notification opens its detail screen above this one.
 */
package com.evlerel.system.evlerel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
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

public class NotificationsFragment extends Fragment
{
    private static final String TAG = "NotificationsFragment";

    private App app;
    private Activity activity;

    protected RecyclerView mRecyclerView;
    protected RecyclerView.LayoutManager mLayoutManager;
    protected NotificationsAdapter notifications_adapter;
    protected ProgressBar progress;

    /**
     * True when the latest page reply reported more records than its limit; the footer binding
     * reads it to choose between loading the next page and showing the end text.
     */
    private boolean has_more;
    /**
     * Set while a page request is outstanding and cleared when its reply is handled or on reset;
     * loadMore checks it so repeated footer binds start only one request.
     */
    private boolean is_loading;

    /**
     * Adapter positions 0 to size-1 map to these records in server order, and position size is the
     * footer.
     */
    private ArrayList<NotificationRecord> list_items;

    /**
     * Paging cursor: the nl_id of the last record kept. 0 means the first page, which is also the
     * only case where the full-screen progress is shown and hidden.
     */
    private int last_id = 0;
    /**
     * count and limit come from the latest successful reply; has_more is derived from them.
     */
    private int count = 0;
    private int limit = 0;
    /**
     * Counts resets; a page reply is used only if no reset came after its request was sent.
     */
    private int resets = 0;

    public NotificationsFragment()
    {
    }

    public static NotificationsFragment newInstance()
    {
        NotificationsFragment fragment = new NotificationsFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        activity = getActivity();
        // The application object must be App, which supplies the server connection and the user
        // data read below.
        app = (App)getActivity().getApplication();

        // Needed so that onCreateOptionsMenu is called and the refresh item is added.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        activity.setTitle(R.string.title_notifications);

        View view = inflater.inflate(R.layout.fragment_notifications, container, false);

        list_items = new ArrayList<>();

        progress = view.findViewById(R.id.progress);

        mRecyclerView = view.findViewById(R.id.notifications_recycler_view);

        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));

        mLayoutManager = new LinearLayoutManager(getActivity());

        // On this first call the RecyclerView has no layout manager yet, so the saved scroll
        // position stays 0.
        setRecyclerViewLayoutManager();

        notifications_adapter = new NotificationsAdapter(activity);
        mRecyclerView.setAdapter(notifications_adapter);

        final SwipeRefreshLayout pull_to_refresh = view.findViewById(R.id.pull_to_refresh);

        pull_to_refresh.setOnRefreshListener
                (
                        new SwipeRefreshLayout.OnRefreshListener()
                        {
                            public void onRefresh()
                            {
                                // The swipe spinner is stopped at once; the full-screen progress
                                // shown for the first page takes its place.
                                pull_to_refresh.setRefreshing(false);
                                refresh();
                            }
                        }
                );

        // The view is made again on return from the back stack, with a new empty list, so paging
        // starts again from the first page.
        reset();

        // Fetches the first page: last_id is 0 after reset, so the full-screen progress is shown.
        getRecords();

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Removes items that other screens left in the menu, so only this screen's items show.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.notifications_menu, menu);
        // The refresh icon is tinted with the action bar refresh colour.
        menu.findItem(R.id.menu_refresh).getIcon().setTint(getResources().getColor(R.color.action_bar_refresh_icon));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Returning false lets other handlers process the item as well.
        switch(item.getItemId())
        {
            case R.id.menu_refresh:
                refresh();
        }

        return false;
    }

    private void refresh()
    {
        reset();
        getRecords();
    }

    /**
     * Returns paging to its first-page state. The list and the adapter must already exist, as they
     * do once onCreateView has run. Clearing is_loading lets a new request start while an old one
     * is still outstanding, and raising resets makes that old reply be ignored.
     */
    public void reset()
    {
        last_id = 0;
        count = 0;
        limit = 0;
        has_more = false;
        is_loading = false;
        resets++;

        list_items.clear();

        notifications_adapter.notifyDataSetChanged();
        mRecyclerView.scrollToPosition(0);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        activity.setTitle(R.string.title_notifications);
    }

    /**
     * Installs mLayoutManager and scrolls to the first fully visible item of the previous layout
     * manager, so a swap keeps the user's place.
     */
    public void setRecyclerViewLayoutManager()
    {
        int scroll_position = 0;

        if(mRecyclerView.getLayoutManager() != null)
        {
            scroll_position = ((LinearLayoutManager)mRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.scrollToPosition(scroll_position);
    }

    /**
     * Shows one row per record followed by one footer row. View type 0 is a record and type 1 is
     * the footer, which holds either a loading spinner or an end-of-list text.
     */
    class NotificationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private Context context;

        private NotificationsAdapter(Context context)
        {
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view;

            if(viewType == 0)
            {
                // Any type other than 0 gets the footer layout.
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_row, parent, false);

                return new ItemViewHolder(view);
            }

            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_end, parent, false);

            return new IndicatorViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            // Only the footer lies past the last record.
            if(position > list_items.size() - 1)
            {
                IndicatorViewHolder indicator_holder = (IndicatorViewHolder)holder;

                // Both footer views are hidden first, because a recycled footer may still show the
                // state it was last bound with.
                indicator_holder.result_end.setVisibility(View.GONE);
                indicator_holder.loading_indicator.setVisibility(View.GONE);

                if(has_more)
                {
                    indicator_holder.loading_indicator.setVisibility(View.VISIBLE);

                    // Paging is driven from binding: after a first page of 20 with has_more set,
                    // scrolling the footer into view calls loadMore, which requests records after
                    // last_id.
                    loadMore();
                }
                else
                {
                    indicator_holder.result_end.setVisibility(View.VISIBLE);

                    if(list_items.size() == 0)
                    {
                        indicator_holder.result_end.setText(R.string.notifications_no_records);
                    }
                    else
                    {
                        indicator_holder.result_end.setText(R.string.notifications_no_more_records);
                    }
                }

                return;
            }

            ItemViewHolder item_holder = (ItemViewHolder)holder;

            NotificationRecord record = list_items.get(position);

            // show_arrow is true only for reasons 1 and 2, the ones that open a detail screen.
            if(record.show_arrow)
            {
                item_holder.nl_arrow.setVisibility(View.VISIBLE);
            }
            else
            {
                item_holder.nl_arrow.setVisibility(View.GONE);
            }

            item_holder.nl_icon.setImageResource(record.icon);

            // icon_color holds a colour resource id, which is resolved to a colour value here.
            item_holder.nl_icon.setColorFilter(ContextCompat.getColor(context, record.icon_color));

            item_holder.nl_text.setText(record.nl_text);

            // Formats in the device's default locale and time zone, with a medium date and a short
            // time.
            java.text.DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
            String timestamp = df.format(record.nl_time.getTime());

            item_holder.nl_time.setText(timestamp);
        }

        /**
         * One extra row for the footer; with no records the footer alone shows the no-records text.
         */
        @Override
        public int getItemCount()
        {
            return list_items.size() + 1;
        }

        @Override
        public int getItemViewType(int position)
        {
            // The last position is always the footer, so with an empty list position 0 is type 1.
            if(position == getItemCount() - 1)
            {
                return 1;
            }

            return 0;
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder
        {
            private final ImageView nl_icon, nl_arrow;
            private final TextView nl_text, nl_time;

            private ItemViewHolder(View view)
            {
                super(view);

                nl_icon = view.findViewById(R.id.nl_icon);
                nl_text = view.findViewById(R.id.nl_text);
                nl_time = view.findViewById(R.id.nl_time);
                nl_arrow = view.findViewById(R.id.nl_arrow);

                view.setOnClickListener
                (
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // The adapter position can be NO_POSITION (-1) if the row is removed
                            // before the click is handled; such a click is ignored.
                            if(getAdapterPosition() != RecyclerView.NO_POSITION)
                            {
                                rowClicked(getAdapterPosition());
                            }
                        }
                    }
                );
            }
        }

        public class IndicatorViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView result_end;
            private final ProgressBar loading_indicator;

            private IndicatorViewHolder(View view)
            {
                super(view);

                result_end = view.findViewById(R.id.result_end);
                loading_indicator = view.findViewById(R.id.loading_indicator);
            }
        }

        /**
         * Reasons 1 and 2 open AccessRecordFragment for the item, together with the user's r_id,
         * which is stored as a string and parsed here. Reason 3 opens BlastRecordFragment with the
         * notification id and the item id. Any other reason, or an item id of 0, does nothing. The
         * new screen is added on top of content_frame and put on the back stack, so Back returns
         * here.
         */
        public void rowClicked(int position)
        {
            NotificationRecord record = list_items.get(position);

            if((record.nl_reason == 1 || record.nl_reason == 2) && (record.nl_item_id != 0))
            {
                // The adapter was built with the host activity, which must be an
                // AppCompatActivity.
                AppCompatActivity activity = (AppCompatActivity)context;

                String TAG = "access_record";

                AccessRecordFragment access_record_fragment = AccessRecordFragment.newInstance(record.nl_item_id, Integer.valueOf(app.user.record.get("r_id")));

                activity.getSupportFragmentManager().beginTransaction().add(R.id.content_frame, access_record_fragment, TAG).addToBackStack(TAG).commit();
            }
            else if((record.nl_reason == 3) && (record.nl_item_id != 0))
            {
                AppCompatActivity activity = (AppCompatActivity)context;

                String TAG = "blast_record";

                BlastRecordFragment blast_record_fragment = BlastRecordFragment.newInstance(record.nl_id, record.nl_item_id);

                activity.getSupportFragmentManager().beginTransaction().add(R.id.content_frame, blast_record_fragment, TAG).addToBackStack(TAG).commit();
            }
        }
    }

    /**
     * One list row. It keeps the server fields and derives from nl_reason the icon, the icon
     * colour and whether an arrow shows.
     */
    class NotificationRecord
    {
        private int nl_id, nl_reason, nl_item_id;
        private int nl_read, icon, icon_color;
        private String nl_text;
        private boolean show_arrow;

        private Calendar nl_time = Calendar.getInstance();

        private NotificationRecord(int nl_id, int nl_reason, int nl_item_id, String nl_text, int nl_read, JSONObject nt)
        {
            this.nl_id = nl_id;
            this.nl_reason = nl_reason;
            this.nl_item_id = nl_item_id;
            this.nl_text = nl_text;
            this.nl_read = nl_read;

            // For example, reason 2 gives the denied icon, the denied colour and an arrow. Reason
            // 3 sets no arrow, so show_arrow keeps its default of false.
            switch(nl_reason)
            {
                case 1:
                    icon = R.drawable.admitted_icon;
                    icon_color = R.color.notifications_admitted;
                    show_arrow = true;
                    break;
                case 2:
                    icon = R.drawable.denied_icon;
                    icon_color = R.color.notifications_denied;
                    show_arrow = true;
                    break;
                case 3:
                    icon = R.drawable.blast_icon;
                    icon_color = R.color.notifications_blast;
                    break;
                default:
                    icon = R.drawable.notification_icon_unknown;
                    icon_color = R.color.notifications_unknown;
                    show_arrow = false;
            }

            // Community time is the fallback if the server object lacks a field; its hour is taken
            // as HOUR_OF_DAY, the 24-hour field that set() fills.
            int year = app.user.community_time.get(Calendar.YEAR);
            int month = app.user.community_time.get(Calendar.MONTH);
            int day = app.user.community_time.get(Calendar.DAY_OF_MONTH);
            int hour = app.user.community_time.get(Calendar.HOUR_OF_DAY);
            int minute = app.user.community_time.get(Calendar.MINUTE);
            int second = app.user.community_time.get(Calendar.SECOND);

            try
            {
                year = nt.getInt("Y");
                // The server's month counts from 1 but Calendar.MONTH counts from 0, so "M": 3
                // becomes 2, which is March.
                month = nt.getInt("M") - 1;
                day = nt.getInt("D");
                hour = nt.getInt("h");
                minute = nt.getInt("m");
                second = nt.getInt("s");
            }
            catch(JSONException e)
            {
            }

            // set() leaves the milliseconds from Calendar.getInstance() in place; the displayed
            // format shows neither seconds nor milliseconds.
            nl_time.set(year, month, day, hour, minute, second);
        }
    }

    private void getRecords()
    {
        // Only the first page hides the list behind the full-screen progress. Later pages show the
        // footer spinner instead.
        if(last_id == 0)
        {
            showProgress(true);
        }

        // Set before sending, so any footer binds while the reply is pending do not start another
        // request.
        is_loading = true;

        HashMap<String, String> parameters = new HashMap<>();

        parameters.put("last_id", String.valueOf(last_id));

        // Records the reset count at send time, so the callback can compare it with the current
        // value.
        final int request_resets = resets;

        app.server.httpPostRequest(activity, "notifications", parameters, new Server.HttpReplyCallbackInterface()
        {
            @Override
            public void httpReplyReceived(JSONObject reply) throws JSONException
            {
                // A reply to a request sent before a refresh belongs to the list it cleared.
                if(request_resets == resets)
                {
                    httpReplyGetRecords(reply);
                }
            }
        });
    }

    /**
     * Called from footer binding, which can happen several times for one page; the guard lets only
     * one request start.
     */
    private void loadMore()
    {
        if(!is_loading)
        {
            getRecords();
        }
    }

    /**
     * Handles a page reply. If either the outer res or the data object's res is false, its msg
     * appears in a dialog that cannot be cancelled, and OK pops the back stack and leaves this
     * screen. Otherwise it appends the page and updates the paging state.
     */
    public void httpReplyGetRecords(JSONObject reply) throws JSONException
    {
        // A reply that arrives after the user left the screen has no screen left to show it on.
        if(!isAdded())
        {
            return;
        }

        // Matches getRecords: only a first-page request showed the progress.
        if(last_id == 0)
        {
            showProgress(false);
        }

        // Cleared before the error checks, so that a failed reply does not block later requests.
        is_loading = false;

        if(!reply.getBoolean("res"))
        {
            AlertDialog.Builder build = new AlertDialog.Builder(getContext());

            build.setCancelable(false);
            build.setTitle(R.string.error_alert_title);
            build.setMessage(reply.getString("msg"));

            build.setPositiveButton
                    (
                            android.R.string.ok,
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    ((MainActivity)getActivity()).popBackStackImmediate();
                                }
                            }
                    );

            build.create().show();

            return;
        }

        JSONObject data = reply.getJSONObject("data");

        if(!data.getBoolean("res"))
        {
            AlertDialog.Builder build = new AlertDialog.Builder(getContext());

            build.setCancelable(false);
            build.setTitle(R.string.error_alert_title);
            build.setMessage(data.getString("msg"));

            build.setPositiveButton
                    (
                            android.R.string.ok,
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    ((MainActivity)getActivity()).popBackStackImmediate();
                                }
                            }
                    );

            build.create().show();

            return;
        }

        count = data.getInt("count");
        limit = data.getInt("limit");

        // For example, count 25 with limit 20 gives true, and count 20 with limit 20 gives false.
        has_more = count > limit;

        if(count < 1)
        {
            return;
        }

        // The size before appending is where the inserted range starts.
        int rowCount = list_items.size();

        JSONArray records = data.getJSONArray("records");

        for(int i = 0; i < records.length(); i++)
        {
            // At most limit records are kept from one reply. If 21 arrive with limit 20, the 21st
            // is skipped, and last_id ends as the nl_id of the 20th.
            if(i < limit)
            {
                JSONObject ni = records.getJSONObject(i);

                int nl_id = ni.getInt("nl_id");
                int nl_reason = ni.getInt("nl_reason");
                int nl_item_id = ni.getInt("nl_item_id");
                String nl_text = ni.getString("nl_text");
                int nl_read = ni.getInt("nl_read");
                JSONObject nl_time = ni.getJSONObject("nl_time");

                list_items.add(new NotificationRecord(nl_id, nl_reason, nl_item_id, nl_text, nl_read, nl_time));

                last_id = nl_id;
            }
        }

        // The kept records are inserted before the footer, which is rebound for the new has_more.
        notifications_adapter.notifyItemRangeInserted(rowCount, list_items.size() - rowCount);
        // The footer's position equals the new list size.
        notifications_adapter.notifyItemChanged(list_items.size());
    }

    /**
     * Cross-fades between the list and the full-screen progress over the platform's short
     * animation time. Visibility is set at once and again when each fade ends, so a late animation
     * end cannot leave the wrong view showing.
     */
    private void showProgress(final boolean show)
    {
        App.hideKeyboard(activity);

        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        mRecyclerView.setVisibility(show ? View.GONE : View.VISIBLE);

        mRecyclerView.animate().setDuration(shortAnimTime).alpha
                (
                        show ? 0 : 1
                                                     ).setListener
                (
                        new AnimatorListenerAdapter()
                        {
                            @Override
                            public void onAnimationEnd(Animator animation)
                            {
                                mRecyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
                            }
                        }
                );

        progress.setVisibility(show ? View.VISIBLE : View.GONE);

        progress.animate().setDuration(shortAnimTime).alpha
                (
                        show ? 1 : 0
                                                    ).setListener
                (
                        new AnimatorListenerAdapter()
                        {
                            @Override
                            public void onAnimationEnd(Animator animation)
                            {
                                progress.setVisibility(show ? View.VISIBLE : View.GONE);
                            }
                        }
                );
    }
}

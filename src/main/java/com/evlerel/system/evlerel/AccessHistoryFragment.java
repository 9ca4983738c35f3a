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
import android.view.ViewPropertyAnimator;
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

/**
 * Access History Fragment
 */
public class AccessHistoryFragment extends Fragment {
    private static final String TAG = "AccessHistoryFragment";

    /** Supplied parameters */
    private static final String arg_r_id = "r_id";

    private Activity activity;
    private App app;
    private String mode = "resident";
    private int r_id;

    private int last_id = 0;
    private int count = 0;
    private int limit = 0;
    private boolean has_more;
    private boolean is_loading;
    /** Counts resets; a page reply is used only if no reset came after its request was sent. */
    private int resets = 0;
    private ProgressBar progress;
    private ArrayList<AccessHistoryRecord> list_items;

    /** Recycler view */
    protected RecyclerView mRecyclerView;
    private AccessHistoryAdapter access_history_adapter;
    protected RecyclerView.LayoutManager mLayoutManager;

    /** View elements */
    private TextView access_history_user_name;
    private TextView access_history_switch_mode;

    public AccessHistoryFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of this fragment
     *
     * @param r_id Resident ID
     * @return A new instance of fragment AccessHistoryFragment.
     */
    public static AccessHistoryFragment newInstance(int r_id) {
        AccessHistoryFragment fragment = new AccessHistoryFragment();
        Bundle args = new Bundle();
        args.putInt(arg_r_id, r_id);
        fragment.setArguments(args);
        return fragment;
    }

    /** onCreate */
    @Override
    public void onCreate(Bundle saved_instance_state) {
        super.onCreate(saved_instance_state);
        activity = getActivity();
        app = (App) getActivity().getApplication();
        /** Indicate Fragment has menu items */
        setHasOptionsMenu(true);
    }

    /** onCreateView */
    @Override
    public View onCreateView(LayoutInflater layout_inflater, ViewGroup view_group, final Bundle saved_instance_state) {
        View view;

        // Arguments must have been set through newInstance; a bare constructor leaves getArguments
        // null.
        r_id = getArguments().getInt(arg_r_id);

        activity.setTitle(R.string.title_access_history);

        view = layout_inflater.inflate(R.layout.fragment_access_history, view_group, false);

        /** Initialize list items */
        list_items = new ArrayList<AccessHistoryRecord>();

        /** Get resources */
        progress = view.findViewById(R.id.progress);
        access_history_user_name = view.findViewById(R.id.access_history_user_name);

        /** Set names */
        if (r_id == 0) {
            access_history_user_name.setText(getString(R.string.access_history_user_name, app.user.record.get("r_name")));
        } else {
            mode = "user";
        }

        /** Switch Resident Button */
        if (app.user.record.get("r_primary").equals("1") && !mode.equals("user")) {
            access_history_switch_mode = view.findViewById(R.id.access_history_switch_mode);
            access_history_switch_mode.setVisibility(View.VISIBLE);
            access_history_switch_mode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mode.equals("resident")) {
                        /** Show the address */
                        mode = "address";
                        access_history_user_name.setText(getString(R.string.access_history_user_name, app.user.record.get("r_address")));
                        access_history_switch_mode.setText(R.string.access_history_show_resident_btn);

                    } else {
                        /** Show the user */
                        mode = "resident";
                        access_history_user_name.setText(getString(R.string.access_history_user_name, app.user.record.get("r_name")));
                        access_history_switch_mode.setText(R.string.access_history_show_address_btn);
                    }

                    // Changing mode changes which server function getRecords calls, so the list is
                    // cleared and paged again from the start.
                    refresh();
                }
            });
        }

        /** Setup recycler view */
        mRecyclerView = view.findViewById(R.id.recyclerView);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        mLayoutManager = new LinearLayoutManager(getActivity());
        setRecyclerViewLayoutManager();
        access_history_adapter = new AccessHistoryAdapter(activity);
        mRecyclerView.setAdapter(access_history_adapter);

        /** Pull to Refresh */
        final SwipeRefreshLayout pull_to_refresh = view.findViewById(R.id.pull_to_refresh);
        // Pulling to refresh resets the paging state and reloads from the first page.
        pull_to_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped at once because refresh shows its own progress bar.
                pull_to_refresh.setRefreshing(false);
                refresh();
            }
        });

        // The view is made again on return from the back stack, with a new empty list, so paging
        // starts again from the first page.
        reset();

        /** Get Records */
        getRecords();

        return view;
    }

    /**
     * Create Options Menu
     *
     * Setup options menu and action bar items
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu first stops items added by the activity or by earlier fragments from
        // appearing twice.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.notifications_menu, menu);
        menu.findItem(R.id.menu_refresh).getIcon().setTint(getResources().getColor(R.color.action_bar_refresh_icon));
    }

    /**
     * Options Item Selected
     *
     * Respond to the user selecting an action bar item
     *
     * @param item Selected MenuItem
     *
     * @return false
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.menu_refresh:
                /** Refresh */
                refresh();
                break;

        }
        // Returning false lets the activity and other fragments handle the same item too.
        return false;
    }

    /**
     * Refresh
     *
     * Reset and refresh records.
     */
    private void refresh() {
        reset();
        getRecords();
    }

    /**
     * Reset
     *
     * Reset records.
     */
    public void reset() {
        // All paging state returns to its starting value together, so the next getRecords counts
        // as a first load and sends a last_id of 0.
        last_id = 0;
        count = 0;
        limit = 0;
        has_more = false;
        is_loading = false;
        resets++;
        list_items.clear();
        // The adapter is told about the empty list before scrolling to the top, so it holds no
        // positions for the cleared records.
        access_history_adapter.notifyDataSetChanged();
        mRecyclerView.scrollToPosition(0);
    }

    /**
     * On Resume
     *
     * Make sure correct title is displayed
     */
    @Override
    public void onResume() {
        super. onResume();
        activity.setTitle(R.string.title_access_history);
    }

    /**
     * Set Recycler View Layout Manager
     *
     * Reset the scroll position
     */
    public void setRecyclerViewLayoutManager() {
        int scroll_position = 0;

        /** If currently scrolled down, get current position */
        if (mRecyclerView.getLayoutManager() != null) {
            scroll_position = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }

        /** Set scroll position */
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.scrollToPosition(scroll_position);
    }

    /**
     * Get Records
     */
    private void getRecords() {
        /** Show loading */
        if (last_id == 0) { showProgress(true); }

        /** Loading flag */
        is_loading = true;

        /** Post Data */
        HashMap<String, String> post_data = new HashMap<String, String>();
        post_data.put("last_id", String.valueOf(last_id));

        /** Function Name */
        String function = "access_history";
        // "resident" mode uses the default function. "user" mode adds the user id to the request,
        // and "address" mode sends only the cursor.
        if (mode.equals("user")) {
            post_data.put("user_id", String.valueOf(r_id));
            function = "access_history_for_user";
        } else if (mode.equals("address")) {
            function = "access_history_for_address";
        }

        /** Server Request */
        final int request_resets = resets;
        app.server.httpPostRequest(activity, function, post_data, new Server.HttpReplyCallbackInterface() {
            @Override
            public void httpReplyReceived(JSONObject http_reply) throws JSONException {
                // A reply to a request sent before a refresh or a mode switch belongs to the list
                // it cleared.
                if (request_resets == resets) {
                    httpReplyGetRecords(http_reply);
                }
            }
        });
    }

    /**
     * Load More
     *
     * Load more records.
     */
    private void loadMore() {
        if (!is_loading) {
            getRecords();
        }
    }

    /**
     * HTTP Reply Get Records
     *
     * @param http_reply JSONObject sent back from the server
     */
    public void httpReplyGetRecords(JSONObject http_reply) throws JSONException {
        // A reply that arrives after the user left the screen has no screen left to show it on.
        if (!isAdded()) { return; }
        // The progress bar is only hidden on a first load (last_id still 0), matching getRecords,
        // which only shows it then; later pages use the row indicator instead.
        if (last_id == 0) { showProgress(false); }
        // Clearing the flag before parsing lets the end indicator trigger loadMore again, even if
        // this reply turns out to be an error.
        is_loading = false;
        if(!http_reply.getBoolean("res")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setCancelable(false);
            builder.setTitle(R.string.error_alert_title);
            builder.setMessage(http_reply.getString("msg"));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    MainActivity activity = (MainActivity) getActivity();
                    // An error dismisses this screen by popping it off the back stack, since the
                    // dialog cannot be cancelled.
                    activity.popBackStackImmediate();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            JSONObject jObject = http_reply.getJSONObject("data");

            /** We have received a valid response */
            if(!jObject.getBoolean("res")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setCancelable(false);
                builder.setTitle(R.string.error_alert_title);
                builder.setMessage(jObject.getString("msg"));
                builder.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity activity = (MainActivity) getActivity();
                        activity.popBackStackImmediate();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                /** We have a list of records */

                /** Specific user */
                if (r_id != 0) {
                    String user_name = getString(R.string.access_history_user_name, jObject.getString("user_name"));
                    access_history_user_name.setText(user_name);
                }

                count = jObject.getInt("count");
                limit = jObject.getInt("limit");
                // The server reports one more record than the page limit to signal a further page;
                // count greater than limit is the only thing that sets has_more.
                has_more = (count > limit) ? true : false;

                /** Do we have records to display */
                if (count >= 1) {
                    /** Starting index */
                    int start_index = list_items.size();

                    /** Get records */
                    JSONArray records = jObject.getJSONArray("records");
                    for (int i = 0; i < records.length(); i++) {
                        /** Get record */
                        if (i < limit) {
                            JSONObject record_json = records.getJSONObject(i);

                            int va_id = record_json.getInt("va_id");
                            int va_r_id = record_json.getInt("va_r_id");
                            int va_type = record_json.getInt("va_type");
                            String vi_name = record_json.getString("vi_name");
                            JSONObject va_time = record_json.getJSONObject("va_time");

                            /** Update list */
                            list_items.add(new AccessHistoryRecord(va_id, va_r_id, va_type, vi_name, va_time));
                            // last_id becomes the id of the last record kept, and getRecords sends
                            // it as the cursor, so the next page starts after it. Reset sets it
                            // back to 0, which marks a first load.
                            last_id = va_id;
                        }
                    }

                    /** Update display */
                    access_history_adapter.notifyItemRangeInserted(start_index, list_items.size() - start_index);
                    access_history_adapter.notifyItemChanged(list_items.size());
                }
            }
        }
    }

    /**
     * Show Progress
     *
     * Show progress bar and hide recycler view.
     *
     * @param show True to show progress bar, false to hide.
     */
    private void showProgress(final boolean show) {
        /** Get configuration and animation time */
        int animation_time = getResources().getInteger(android.R.integer.config_shortAnimTime);

        /** Fade out the recycler view */
        mRecyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
        mRecyclerView.animate().setDuration(animation_time).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mRecyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        /** Fade in the progress bar */
        progress.setVisibility(show ? View.VISIBLE : View.GONE);
        progress.animate().setDuration(animation_time).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progress.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Access History Record
     *
     * Access History data object
     */
    class AccessHistoryRecord {

        private int va_id;
        private int va_r_id;
        private int va_type;
        private int icon;
        private int icon_color;
        private String vi_name;
        /**
         * The time starts as the current instance and is overwritten with the parsed fields in the
         * constructor.
         */
        private Calendar va_time = Calendar.getInstance();

        /**
         * Constructor
         *
         * @param va_id Access History ID
         * @param va_r_id Address Resident ID
         * @param va_type Access History Type
         * @param vi_name Visitor Name
         * @param time Time
         */
        private AccessHistoryRecord (int va_id, int va_r_id, int va_type, String vi_name, JSONObject time) {
            /** Calendar Settings */
            int year = app.user.community_time.get(Calendar.YEAR);
            int month = app.user.community_time.get(Calendar.MONTH);
            int day = app.user.community_time.get(Calendar.DAY_OF_MONTH);
            // Calendar.HOUR_OF_DAY, as the parsed "h" value is passed to set() as hour of day.
            int hour = app.user.community_time.get(Calendar.HOUR_OF_DAY);
            int minute = app.user.community_time.get(Calendar.MINUTE);
            int second = app.user.community_time.get(Calendar.SECOND);
            // If any time field is missing, the fields already read are kept and the rest fall
            // back to the community time values.
            try {
                year = time.getInt("Y");
                // The server sends months starting at 1 while Calendar months start at 0, so a
                // value of 3 becomes 2.
                month = time.getInt("M") - 1; /** Need to subtract one to equal Calendar Month */
                day = time.getInt("D");
                hour = time.getInt("h");
                minute = time.getInt("m");
                second = time.getInt("s");
            } catch (JSONException e) {
                /** Keep the community time defaults */
            }

            /** Set properties */
            this.va_id = va_id;
            this.va_r_id = va_r_id;
            this.va_type = va_type;
            this.vi_name = vi_name;

            /** Icon and color */
            if (va_type == 0) {
                /** Denied */
                icon = R.drawable.denied_icon;
                icon_color = R.color.access_history_denied;

            } else if (va_type == 1) {
                /** Admitted */
                icon = R.drawable.admitted_icon;
                icon_color = R.color.access_history_admitted;
            }

            this.va_time.set(year, month, day, hour, minute, second);
        }
    }

    /**
     * Access History Adapter
     *
     * Adapter for the access history recycler view.
     *
     * 0 - Access History Row
     * 1 - List End
     */
    class AccessHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /** Context */
        private Context context;

        private AccessHistoryAdapter(Context context) {
            this.context = context;
        }


        /** Item View Holder */
        public class ItemViewHolder extends RecyclerView.ViewHolder {

            private final ImageView va_icon;
            private final TextView vi_name;
            private final TextView va_time;
            private final ImageView va_arrow;

            private ItemViewHolder(View itemView) {
                super(itemView);
                va_icon = itemView.findViewById(R.id.va_icon);
                vi_name = itemView.findViewById(R.id.vi_name);
                va_time = itemView.findViewById(R.id.va_time);
                va_arrow = itemView.findViewById(R.id.va_arrow);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The adapter position can be NO_POSITION while a layout change is
                        // pending; such a click is ignored.
                        if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                            rowClicked(getAdapterPosition());
                        }
                    }
                });
            }
        }

        /** Indicator View Holder */
        public class IndicatorViewHolder extends RecyclerView.ViewHolder {
            private final TextView result_end;
            private final ProgressBar loading_indicator;

            private IndicatorViewHolder(View itemView) {
                super(itemView);
                result_end = itemView.findViewById(R.id.result_end);
                loading_indicator = itemView.findViewById(R.id.loading_indicator);
            }
        }

        /** onCreateViewHolder */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int view_type) {
            RecyclerView.ViewHolder holder;

            if (view_type == 0) {
                /** Inflate Layout */
                View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.access_history_row, parent, false);

                /** Create View Holder */
                holder = new ItemViewHolder(row);

            } else {
                /** Inflate Layout */
                View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_end, parent, false);

                /** Create View Holder */
                holder = new IndicatorViewHolder(row);
            }

            return holder;
        }

        /** onBindViewHolder */
        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

            // Any position past the last record is the end indicator; getItemViewType gives it
            // view type 1, so the cast to IndicatorViewHolder matches.
            if (position > list_items.size() - 1) {
                /** End indicator holder */
                IndicatorViewHolder indicator_holder = (IndicatorViewHolder) holder;

                /** Set defaults */
                indicator_holder.result_end.setVisibility(View.GONE);
                indicator_holder.loading_indicator.setVisibility(View.GONE);

                if (has_more) {
                    /** Show the loading indicator */
                    indicator_holder.loading_indicator.setVisibility(View.VISIBLE);

                    /** Auto load more  */
                    loadMore();

                } else {
                    /** Show the end of results indicator */
                    indicator_holder.result_end.setVisibility(View.VISIBLE);

                    if (list_items.size() == 0) {
                       indicator_holder.result_end.setText(R.string.access_history_no_records);
                    } else {
                        indicator_holder.result_end.setText(R.string.access_history_no_more_records);
                    }

                }

            } else {
                /** Item holder */
                ItemViewHolder item_holder = (ItemViewHolder) holder;

                /** Access History record */
                AccessHistoryRecord data = list_items.get(position);

                /** Display icon and visitor name */
                item_holder.va_icon.setImageResource(data.icon);
                item_holder.va_icon.setColorFilter(ContextCompat.getColor(context, data.icon_color));
                item_holder.vi_name.setText(data.vi_name);

                /** Display date and time */
                String date_time = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(data.va_time.getTime());
                item_holder.va_time.setText(date_time);
            }
        }

        @Override
        public int getItemCount() {
            // With n records, the count is n + 1 (the end indicator), for example 20 records give
            // 21 rows; with none the end indicator alone shows the no records text.
            return list_items.size() + 1;  /** End Indicator */
        }

        /**
         * Get Item View Type
         *
         * Return different view types based on position
         *
         * @param position Position of recycler view
         * @return 0 - Access History row
         * @return 1 - End indicator
         */
        @Override
        public int getItemViewType(int position) {
            int view_type = 0;

            /** Last Item */
            if (position == getItemCount() - 1) {
                view_type = 1;
            }

            return view_type;
        }

        /**
         * Row Clicked.
         */
        public void rowClicked(int position) {
            /** Get record */
            AccessHistoryRecord data = list_items.get(position);

            /** Tell activity to launch access record fragment */
            AppCompatActivity activity = ((AppCompatActivity) context);

            // The record fragment is added over this one and put on the back stack, so going back
            // returns to this list with its scroll state.
            AccessRecordFragment fragment = AccessRecordFragment.newInstance(data.va_id, data.va_r_id);

            activity.getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, fragment, "access_record")
                    .addToBackStack("access_record")
                    .commit();
        }
    }
}

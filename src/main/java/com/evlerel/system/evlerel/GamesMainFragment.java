/*
 * Shows two switchable lists, daily games and challenges, filled from socket replies that
 * GamesActivity delivers, and opens a game screen when a row is tapped. setViewMode picks the
 * section, restyles the tab buttons and swaps which adapter the one RecyclerView shows. getGames
 * then sends a set_view request carrying the section name and that section's last_id. Each reply
 * is parsed into DailyGameRecord or ChallengeRecord objects, which are appended to the section's
 * list, and the first record's id becomes the next last_id. The inner adapters read the outer
 * lists and view_mode directly, so onCreateView must have built the views, lists and adapters
 * before any of this runs.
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
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GamesMainFragment extends Fragment implements View.OnClickListener {

    /**
     * Cast from the host's Application in onCreate; the record classes use it to supply the
     * package name for string resource lookups.
     */
    private App app;
    private Activity activity;

    /**
     * Holds "daily_games" or "challenges", as set by setViewMode, and is sent as the "view" field
     * of every request.
     */
    public String view_name;
    public int view_mode; // 1 - daily games, 2 - challenges

    private DailyGamesAdapter daily_games_adapter;
    private ChallengesAdapter challenges_adapter;

    /**
     * The adapters read these lists by position. Replies only ever append to them, and
     * onCreateView replaces them with empty lists.
     */
    private ArrayList<DailyGameRecord> daily_games_list;
    private ArrayList<ChallengeRecord> challenges_list;

    /**
     * Each holds the id of the first record in that section's latest reply that had a "games"
     * array. It is sent back as "last_id" and starts at 0 whenever the view is created.
     */
    private int challenges_last_id;
    private int daily_last_id;

    protected RecyclerView.LayoutManager layout_manager;

    private Button section_btn_daily;
    private Button section_btn_challenges;
    private Button new_challenge_btn;

    private ConstraintLayout prize_layout;

    private SwipeRefreshLayout pull_to_refresh;

    protected RecyclerView recycler_view;

    public static GamesMainFragment newInstance() {
        GamesMainFragment fragment = new GamesMainFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The application object must be an App, or the cast below fails.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        app = (App) activity.getApplication();

        getArguments();
    }

    /**
     * Resets both lists and both last ids, so a recreated view starts over with empty lists and
     * requests from last_id 0.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        daily_last_id = 0;
        daily_games_list = new ArrayList<>();

        challenges_last_id = 0;
        challenges_list = new ArrayList<>();

        View rootView = inflater.inflate(R.layout.fragment_games_main, container, false);

        section_btn_daily = (Button) rootView.findViewById(R.id.section_btn_daily);
        section_btn_challenges = (Button) rootView.findViewById(R.id.section_btn_challenges);
        new_challenge_btn = (Button) rootView.findViewById(R.id.new_challenge_btn);
        prize_layout = (ConstraintLayout) rootView.findViewById(R.id.prize_layout);

        pull_to_refresh = (SwipeRefreshLayout) rootView.findViewById(R.id.pull_to_refresh);
        recycler_view = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        // Inserts a divider between rows. It is added once, and the layout manager and adapter are
        // both set afterwards.
        recycler_view.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));

        section_btn_daily.setOnClickListener(this);
        section_btn_challenges.setOnClickListener(this);

        layout_manager = new LinearLayoutManager(getActivity());

        setRecyclerViewLayoutManager();

        // Both adapters receive the host activity as their context. ChallengesAdapter later casts
        // that context to AppCompatActivity.
        daily_games_adapter = new DailyGamesAdapter(activity);
        challenges_adapter = new ChallengesAdapter(activity);

        // The pull gesture only logs a line and hides the spinner at once; it sends no request.
        pull_to_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                System.out.println("refreshed");
                pull_to_refresh.setRefreshing(false);
            }
        });

        // On a new fragment view_mode starts at 0, so this call passes setViewMode's early return.
        // It styles the daily tab, attaches the daily adapter and registers the new-challenge
        // button's click listener.
        setViewMode(1);

        return rootView;
    }

    /**
     * Installs layout_manager on the RecyclerView and keeps the scroll position. If a manager is
     * already attached, the index of its first fully visible row is restored after the swap. On
     * the first call there is no manager, so the list scrolls to 0.
     */
    public void setRecyclerViewLayoutManager() {

        int scroll_position = 0;

        if (recycler_view.getLayoutManager() != null) {
            scroll_position = ((LinearLayoutManager) recycler_view.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }

        recycler_view.setLayoutManager(layout_manager);

        recycler_view.scrollToPosition(scroll_position);

    }

    /**
     * A fetch runs on every resume. Because replies append, each later resume asks only from the
     * stored last_id onward.
     */
    public void onResume() {
        System.out.print("calling Onresume in mainfragment");
        super.onResume();
        getGames();
    }

    /**
     * Builds {"action":"set_view","view":view_name,"last_id":…} and sends it through the host
     * GamesActivity. The host must be a GamesActivity, or the cast fails.
     */
    public void getGames() {

        JSONObject msg = new JSONObject();
        // Captured as a final local so the callback can see the mode that was current when the
        // request was sent.
        final int req_view_mode = view_mode;

        try {
            msg.put("action", "set_view");
            msg.put("view", view_name);

            if (view_mode == 1) {
                // Sent as a string. On a fresh view this is "0".
                msg.put("last_id", String.valueOf(daily_last_id));
            }
            else { // view_mode == 2
                msg.put("last_id", String.valueOf(challenges_last_id));

            }

            ((GamesActivity) getActivity()).socketSendMessage(msg, new GamesActivity.GamesCallbackInterface() {

                public void MsgCallBack (JSONObject msg) {
                    // The reply is routed by the mode the request was sent in, so a reply that
                    // arrives after the user switched section still goes to its own list.
                    if (req_view_mode == 1) {
                        socketReplyGetDailyGames(msg);
                    }
                    else { // req_view_mode == 2
                        socketReplyGetChallenges(msg);
                    }
                }
            });


        } catch (JSONException e) {
            // A JSONException here means nothing was sent; the stack trace is printed and the
            // method returns.
            e.printStackTrace();
        }
    }

    /**
     * Handles a daily-games reply. If "res" is false, it shows an error dialog with the reply's
     * "msg" text. Otherwise, if the reply has a "games" array, each entry becomes a
     * DailyGameRecord appended to daily_games_list. A reply with no "res" key throws at getBoolean
     * and is only logged.
     */
    public void socketReplyGetDailyGames(JSONObject msg){
        try {

            if (!msg.getBoolean("res")){
                AlertDialog.Builder alert_dialog_builder = new AlertDialog.Builder(this.getContext());

                alert_dialog_builder.setTitle(R.string.games_main_error_fetching_title);
                alert_dialog_builder.setMessage(msg.getString("msg"));

                alert_dialog_builder.setPositiveButton(
                    R.string.games_main_try_again_btn,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The retry calls getGames again, so it uses whatever view_mode is
                            // current when the button is pressed.
                            getGames();
                        }
                });

                alert_dialog_builder.show();
            }
            else if (msg.has("games")) {

                JSONArray games = msg.getJSONArray("games");
                JSONObject game;

                // If an entry is not an object, the loop stops with an exception. Records already
                // appended stay in the list, but the adapter is not notified.
                for (int v = 0; v < games.length(); v++)
                {
                    game = games.getJSONObject(v);
                    daily_games_list.add(new DailyGameRecord(game));

                    // Only index 0 sets the last id. For games [{dg_id:42,…},{dg_id:40,…}] both
                    // records are appended and daily_last_id becomes 42. An empty array leaves it
                    // unchanged.
                    if (v == 0) {
                        daily_last_id = game.getInt("dg_id");
                    }

                }

                // Redraws the whole list, because rows were appended at the end and nothing
                // records which ones are new.
                daily_games_adapter.notifyDataSetChanged();

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as socketReplyGetDailyGames, but it builds ChallengeRecord objects into
     * challenges_list and takes ch_id as the last id.
     */
    public void socketReplyGetChallenges(JSONObject msg){
        try {

            if (!msg.getBoolean("res")){
                AlertDialog.Builder alert_dialog_builder = new AlertDialog.Builder(this.getContext());

                alert_dialog_builder.setTitle(R.string.games_main_error_fetching_title);
                alert_dialog_builder.setMessage(msg.getString("msg"));

                alert_dialog_builder.setPositiveButton(
                        R.string.games_main_try_again_btn,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                getGames();
                            }
                        });

                alert_dialog_builder.show();
            }
            else if (msg.has("games")) {

                JSONArray games = msg.getJSONArray("games");
                JSONObject game;

                for (int v = 0; v < games.length(); v++)
                {
                    game = games.getJSONObject(v);
                    challenges_list.add(new ChallengeRecord(game));

                    if (v == 0) {
                        // As in the daily handler, the first entry's ch_id becomes
                        // challenges_last_id. For [{ch_id:7,…},{ch_id:5,…}] it becomes 7.
                        challenges_last_id = game.getInt("ch_id");
                    }

                }

                challenges_adapter.notifyDataSetChanged();

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds daily_games_list to rows of games_daily_row. It is also each row's click listener,
     * which opens the game that matches the tapped record's type.
     */
    class DailyGamesAdapter extends RecyclerView.Adapter<DailyGamesAdapter.ItemViewHolder> implements View.OnClickListener {

        private Context context;

        private DailyGamesAdapter(Context context) {
            this.context = context;
        }

        /**
         * Reads the row's list position from the view tag that onBindViewHolder sets on each bind,
         * then looks up the record at that position.
         */
        public void onClick(View v) {

            int position = (Integer) v.getTag();

            DailyGameRecord game = daily_games_list.get(position);

            GamesActivity activity = ((GamesActivity) getActivity());

            // Types 1 to 4 each open a different game fragment, given the current view_mode and
            // the record's id. Any other type does nothing. Types 2 to 4 are added over this
            // fragment in content_frame and put on the back stack, so Back returns to this list.
            if (game.dg_type == 1) {
                // Type 1 goes through GamesActivity.pushFragment instead of a direct transaction.
                GameSlideFragment d_fragment = GameSlideFragment.newInstance(view_mode,game.dg_id);
                activity.pushFragment(d_fragment,GameSlideFragment.TAG);

            } else if (game.dg_type == 2) {
                GameLogicallyFragment d_fragment = GameLogicallyFragment.newInstance(view_mode,game.dg_id);
                activity.getSupportFragmentManager().beginTransaction().add(R.id.content_frame, d_fragment).addToBackStack(GameLogicallyFragment.TAG).commit();

            } else if (game.dg_type == 3) {
                GameMemoryFragment d_fragment = GameMemoryFragment.newInstance(view_mode,game.dg_id);
                activity.getSupportFragmentManager().beginTransaction().add(R.id.content_frame, d_fragment).addToBackStack(GameMemoryFragment.TAG).commit();

            } else if (game.dg_type == 4){
                GameEdgesFragment d_fragment = GameEdgesFragment.newInstance(view_mode,game.dg_id);
                activity.getSupportFragmentManager().beginTransaction().add(R.id.content_frame, d_fragment).addToBackStack(GameEdgesFragment.TAG).commit();
            }

        }

        /**
         * There is a single row type, so every position reports 0.
         */
        @Override
        public int getItemViewType(int position) {
            return (0);
        }

        @Override
        public DailyGamesAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.games_daily_row, parent, false);
            view.setOnClickListener(this);
            return new DailyGamesAdapter.ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(DailyGamesAdapter.ItemViewHolder holder, int position) {

            DailyGameRecord game = daily_games_list.get(position);

            // A dg_paid value of 1 shows games_star_s; any other value shows games_star_f.
            holder.game_paid_img.setImageResource(game.dg_paid == 1 ? R.drawable.games_star_s : R.drawable.games_star_f);

            holder.game_name.setText(game.game_name);

            holder.game_diff.setTextColor(game.game_diff_color);

            holder.game_diff.setText(game.game_diff);

            // Re-set on every bind, so a recycled row reports the position it now shows.
            holder.layout.setTag(position);

        }

        @Override
        public int getItemCount() {
            System.out.println("item count");
            System.out.println(daily_games_list.size());
            return daily_games_list.size();
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {

            private final ConstraintLayout layout;

            private final TextView game_name;
            private final ImageView game_paid_img;
            private final TextView game_diff;

            private ItemViewHolder(View view) {
                super(view);

                layout = (ConstraintLayout) view.findViewById(R.id.layout);
                game_name = (TextView) view.findViewById(R.id.game_name);
                game_paid_img = (ImageView) view.findViewById(R.id.game_paid_img);
                game_diff = (TextView) view.findViewById(R.id.game_diff);

            }

        }
    }

    /**
     * Same shape as DailyGamesAdapter, but backed by challenges_list. It reuses the daily row
     * layout and has no paid star.
     */
    class ChallengesAdapter extends RecyclerView.Adapter<ChallengesAdapter.ItemViewHolder> implements View.OnClickListener {

        private Context context;

        private ChallengesAdapter(Context context) {
            this.context = context;
        }

        /**
         * Reads the position from the row's tag, as in DailyGamesAdapter.
         */
        public void onClick(View v) {

            int position = (Integer) v.getTag();

            ChallengeRecord game = challenges_list.get(position);

            // The stored context is the activity passed in onCreateView. In this adapter every
            // type, including type 1, opens through a direct add-and-back-stack transaction.
            AppCompatActivity activity = (AppCompatActivity) context;

            if (game.ch_type == 1) {
                GameSlideFragment d_fragment = GameSlideFragment.newInstance(view_mode,game.ch_id);
                activity.getSupportFragmentManager().beginTransaction().add(R.id.content_frame, d_fragment).addToBackStack(GameSlideFragment.TAG).commit();

            } else if (game.ch_type == 2) {
                GameLogicallyFragment d_fragment = GameLogicallyFragment.newInstance(view_mode,game.ch_id);
                activity.getSupportFragmentManager().beginTransaction().add(R.id.content_frame, d_fragment).addToBackStack(GameLogicallyFragment.TAG).commit();

            } else if (game.ch_type == 3) {
                GameMemoryFragment d_fragment = GameMemoryFragment.newInstance(view_mode,game.ch_id);
                activity.getSupportFragmentManager().beginTransaction().add(R.id.content_frame, d_fragment).addToBackStack(GameMemoryFragment.TAG).commit();

            } else if (game.ch_type == 4){
                GameEdgesFragment d_fragment = GameEdgesFragment.newInstance(view_mode,game.ch_id);
                activity.getSupportFragmentManager().beginTransaction().add(R.id.content_frame, d_fragment).addToBackStack(GameEdgesFragment.TAG).commit();
            }

        }

        @Override
        public int getItemViewType(int position) {
            return (0);
        }

        @Override
        public ChallengesAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.games_daily_row, parent, false);
            view.setOnClickListener(this);
            return new ChallengesAdapter.ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ChallengesAdapter.ItemViewHolder holder, int position) {

            // game_paid_img is never set here, so it keeps whatever image the layout gives it.
            ChallengeRecord game = challenges_list.get(position);

            holder.game_name.setText(game.game_name);

            holder.game_diff.setTextColor(game.game_diff_color);

            holder.game_diff.setText(game.game_diff);

            holder.layout.setTag(position);

        }

        @Override
        public int getItemCount() {
            System.out.println("item count");
            System.out.println(daily_games_list.size());
            // Returns the size of challenges_list, which is the list this adapter binds.
            return challenges_list.size();
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {

            private final ConstraintLayout layout;

            private final TextView game_name;
            private final ImageView game_paid_img;
            private final TextView game_diff;

            private ItemViewHolder(View view) {
                super(view);

                layout = (ConstraintLayout) view.findViewById(R.id.layout);
                game_name = (TextView) view.findViewById(R.id.game_name);
                game_paid_img = (ImageView) view.findViewById(R.id.game_paid_img);
                game_diff = (TextView) view.findViewById(R.id.game_diff);

            }

        }
    }

    /**
     * Handles the two section tabs and the new-challenge button, all of which register this
     * fragment as their listener.
     */
    @Override
    public void onClick(View v) {
        if (v == section_btn_daily) {
            // getGames runs even when the daily tab is already active, so a repeat tap asks again
            // from daily_last_id.
            setViewMode(1);
            getGames();
        }
        else if (v == section_btn_challenges) {
            // The challenges tab only acts when the daily section is showing. A repeat tap sends
            // no request.
            if (view_mode == 1) {
                setViewMode(2);
                getGames();
            }
        }
        else if (v == new_challenge_btn) {

            // Opens GamesNewChallengeFragment over this fragment and puts it on the back stack.
            // The button is visible only in mode 2.
            AppCompatActivity activity = (AppCompatActivity) getActivity();

            GamesNewChallengeFragment new_c_fragment = GamesNewChallengeFragment.newInstance();
            activity.getSupportFragmentManager().beginTransaction().add(R.id.content_frame, new_c_fragment).addToBackStack(GamesNewChallengeFragment.TAG).commit();

        }
    }

    /**
     * Switches the section UI. It resets both tabs to inactive and hides the extra views, then
     * restores the chosen tab's bold active style and that section's extra view and adapter.
     * Neither list is cleared.
     */
    private void setViewMode(int m) {

        // Asking for the mode already in effect changes nothing, including the adapter.
        if (m == view_mode) return;

        view_mode = m;

        // Any value other than 1 is treated as the challenges section.
        view_name = (view_mode == 1) ? "daily_games" : "challenges";

        section_btn_daily.setTextColor(getResources().getColor(R.color.games_main_section_text_inactive));
        section_btn_challenges.setTextColor(getResources().getColor(R.color.games_main_section_text_inactive));

        section_btn_daily.setTypeface(null, Typeface.NORMAL);
        section_btn_challenges.setTypeface(null, Typeface.NORMAL);

        new_challenge_btn.setVisibility(View.GONE);
        // Registered here rather than in onCreateView. It is attached on the first successful mode
        // change, which the initial setViewMode(1) provides.
        new_challenge_btn.setOnClickListener(this);

        prize_layout.setVisibility(View.GONE);

        if (view_mode == 1) {
            section_btn_daily.setTextColor(getResources().getColor(R.color.games_main_section_text_active));
            section_btn_daily.setTypeface(null, Typeface.BOLD);
            prize_layout.setVisibility(View.VISIBLE);
            // Swapping adapters shows that section's accumulated list right away. New rows appear
            // only when a reply arrives.
            recycler_view.setAdapter(daily_games_adapter);
        }
        else { // view_mode == 2
            section_btn_challenges.setTextColor(getResources().getColor(R.color.games_main_section_text_active));
            section_btn_challenges.setTypeface(null, Typeface.BOLD);
            new_challenge_btn.setVisibility(View.VISIBLE);
            recycler_view.setAdapter(challenges_adapter);
        }


    }

    /**
     * Parses one entry of a daily-games reply into the values a row needs: id, type, paid flag, a
     * localized name and a difficulty label and color.
     */
    class DailyGameRecord {

        private int dg_id;
        private int dg_type;
        private int dg_paid;
        private JSONObject dg_data;
        private int diff;
        private JSONObject dg_stats;
        private JSONObject dg_other;
        private String game_name;
        private int game_diff;
        private int game_diff_color;

        /**
         * On a JSONException, fields read before the failing key keep their values and the rest
         * stay at defaults. The caller still appends the record.
         */
        private DailyGameRecord (JSONObject msg) {
            try {

                dg_id = msg.getInt("dg_id");
                dg_paid = msg.getInt("dg_paid");
                dg_type = msg.getInt("dg_type");
                dg_data = msg.getJSONObject("dg_data");
                diff = dg_data.getInt("diff");
                dg_stats = msg.getJSONObject("dg_stats");
                dg_other = msg.getJSONObject("dg_other");

                // The name comes from the string resource "game_name_" plus the type, so dg_type 3
                // looks up game_name_3. getIdentifier returns 0 when there is no such resource.
                game_name = getString(getResources().getIdentifier("game_name_" + String.valueOf(dg_type), "string", app.getPackageName()));

                // A diff of 1 to 5 chooses the matching string and color resources. Any other
                // value leaves game_diff and game_diff_color at 0.
                if (diff == 1) {
                    game_diff = R.string.game_diff_1;
                    game_diff_color = ContextCompat.getColor(getContext(), R.color.games_diff_1);
                }
                else if (diff == 2) {
                    game_diff = R.string.game_diff_2;
                    game_diff_color = ContextCompat.getColor(getContext(), R.color.games_diff_2);
                }
                else if (diff == 3) {
                    game_diff = R.string.game_diff_3;
                    game_diff_color = ContextCompat.getColor(getContext(), R.color.games_diff_3);
                }
                else if (diff == 4) {
                    game_diff = R.string.game_diff_4;
                    game_diff_color = ContextCompat.getColor(getContext(), R.color.games_diff_4);
                }
                else if (diff == 5) {
                    game_diff = R.string.game_diff_5;
                    game_diff_color = ContextCompat.getColor(getContext(), R.color.games_diff_5);
                }

            } catch (JSONException e) {
                System.out.println("We are erroring");
                e.printStackTrace();
            }
        }

    }

    /**
     * The challenge counterpart of DailyGameRecord. It reads ch_id, ch_type and ch_data.diff and
     * has no paid flag, stats or other data.
     */
    class ChallengeRecord {

        private int ch_id;
        private int ch_type;
        private JSONObject ch_data;
        private int diff;

        private String game_name;
        private int game_diff;
        private int game_diff_color;

        /**
         * Fails in the same way as DailyGameRecord: a missing key stops parsing, and the partly
         * filled record is still appended.
         */
        private ChallengeRecord (JSONObject msg) {
            try {

                ch_id = msg.getInt("ch_id");
                ch_type = msg.getInt("ch_type");
                ch_data = msg.getJSONObject("ch_data");
                diff = ch_data.getInt("diff");

                // Uses the same name lookup as daily games, keyed by ch_type.
                game_name = getString(getResources().getIdentifier("game_name_" + String.valueOf(ch_type), "string", app.getPackageName()));

                if (diff == 1) {
                    game_diff = R.string.game_diff_1;
                    game_diff_color = ContextCompat.getColor(getContext(), R.color.games_diff_1);
                }
                else if (diff == 2) {
                    game_diff = R.string.game_diff_2;
                    game_diff_color = ContextCompat.getColor(getContext(), R.color.games_diff_2);
                }
                else if (diff == 3) {
                    game_diff = R.string.game_diff_3;
                    game_diff_color = ContextCompat.getColor(getContext(), R.color.games_diff_3);
                }
                else if (diff == 4) {
                    game_diff = R.string.game_diff_4;
                    game_diff_color = ContextCompat.getColor(getContext(), R.color.games_diff_4);
                }
                else if (diff == 5) {
                    game_diff = R.string.game_diff_5;
                    game_diff_color = ContextCompat.getColor(getContext(), R.color.games_diff_5);
                }

            } catch (JSONException e) {
                System.out.println("We are erroring");
                e.printStackTrace();
            }
        }

    }
}

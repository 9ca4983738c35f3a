/*
 * Runs one memory-matching game: it asks the host activity for a game by id, builds a grid of
 * hidden icon tiles from the reply, and lets the user open tiles two at a time. The reply's "diff"
 * value picks the grid size, and its flat "puzz" array fills the grid row by row. Clicks go
 * through onClick to processAction, which holds up to two open tiles in block_pair. After one
 * second a Timer task closes the pair or marks it matched. Because the task runs on the Timer
 * thread, setPairState posts the tile changes back to the UI thread.
 */
package com.evlerel.system.evlerel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameMemoryFragment extends Fragment implements View.OnClickListener {
    private static final String ARG_PLAY_TYPE = "play_type";
    private static final String ARG_GAME_ID = "game_id";
    public static final String TAG = "GameMemoryFragment";
    /**
     * Both stay 0 when the fragment was created without arguments.
     */
    private int play_type;
    private int game_id;

    private Activity activity;
    private Context context;
    private App app;

    /**
     * Sent as the "view" value of the set_view request.
     */
    public String view_name = "game_memory";

    private ConstraintLayout screen_layout;
    private ImageButton back_btn;
    private TextView diff_val;
    private ConstraintLayout progress_layout_self;
    private ProgressBar progress_bar_self;
    private TextView progress_name_self;
    private ConstraintLayout progress_layout_other;
    private ProgressBar progress_bar_other;
    private TextView progress_name_other;
    private TextView moves_val;
    private ConstraintLayout game_grid;
    private ConstraintLayout slide_hint;

    /**
     * Set from the reply; startGame maps it to the grid size.
     */
    private int game_diff;
    /**
     * Tile values in row-major order. The list stays empty until the first successful reply, and
     * socketReplyGetDailyGame relies on that to build the board only once.
     */
    private ArrayList<Integer> game_puzz;
    /**
     * Indexed as [row][col], the same coordinates stored in each tile view's IconTag.
     */
    private ArrayList<ArrayList<IconBlock>> icon_blocks;
    private int num_rows;
    private int num_cols;
    /**
     * Slot 0 holds the first open tile and slot 1 the second. Both are null when no pair is open.
     */
    private IconBlock[] block_pair;
    /**
     * Made each time the view is created and cancelled in onDestroyView. A cancelled Timer cannot
     * schedule again, so a recreated view needs its own.
     */
    private Timer play_timer;
    private TimerTask play_timer_task;

    private boolean locked;

    /**
     * The values go in the arguments Bundle, which Android keeps when it recreates the fragment,
     * rather than in constructor fields.
     */
    public static GameMemoryFragment newInstance(int play_type, int id) {
        GameMemoryFragment fragment = new GameMemoryFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PLAY_TYPE, play_type);
        args.putInt(ARG_GAME_ID, id);
        fragment.setArguments(args);

        return fragment;
    }

    public GameMemoryFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();
        context = getContext();
        // The cast requires the host application to be an App.
        app = (App) activity.getApplication();

        if (getArguments() != null) {
            play_type = getArguments().getInt(ARG_PLAY_TYPE);
            game_id = getArguments().getInt(ARG_GAME_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_game_memory, container, false);

        screen_layout = rootView.findViewById(R.id.layout);
        back_btn = rootView.findViewById(R.id.back_btn);
        diff_val = rootView.findViewById(R.id.diff_val);
        progress_layout_self = rootView.findViewById(R.id.progress_layout_self);
        progress_bar_self = rootView.findViewById(R.id.progress_bar_self);
        progress_name_self = rootView.findViewById(R.id.progress_name_self);
        progress_layout_other = rootView.findViewById(R.id.progress_layout_other);
        progress_bar_other = rootView.findViewById(R.id.progress_bar_other);
        progress_name_other = rootView.findViewById(R.id.progress_name_other);
        game_grid = rootView.findViewById(R.id.game_grid);
        slide_hint = rootView.findViewById(R.id.slide_hint);

        // Fresh state for each new view, so a recreated view starts with an empty board and no
        // open pair.
        game_puzz = new ArrayList<>();
        icon_blocks = new ArrayList<>();
        block_pair = new IconBlock[2];

        play_timer = new Timer();

        locked = true;

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        getDailyGame();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        play_timer.cancel();
    }

    /**
     * Called on every resume. The request names this view and the game, and the reply is handed to
     * socketReplyGetDailyGame.
     */
    private void getDailyGame() {
        locked = true;
        JSONObject msg = new JSONObject();
        try {
            msg.put("action", "set_view");
            msg.put("view", view_name);
            msg.put("play_type", play_type);
            // game_id is sent as a string, while play_type is sent as an int.
            msg.put("game_id", String.valueOf(game_id));

            ((GamesActivity)(getActivity())).socketSendMessage(msg, new GamesActivity.GamesCallbackInterface() {
                @Override
                public void MsgCallBack(JSONObject msg_in) {
                    socketReplyGetDailyGame(msg_in);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void socketReplyGetDailyGame(JSONObject msg) {
        // A reply that comes after the user left this screen is dropped.
        if (!isAdded()) return;
        try {
            // A failed reply leaves this screen. A reply that comes once the board is built, as
            // after a resume, is dropped, so the board and its matches stay.
            if (msg.getBoolean("res") == false) {
                ((GamesActivity)(getActivity())).popBackStackImmediate();
            } else if (game_puzz.isEmpty()) {
                // The expected reply shape is
                // {"res":true,"game":{"dg_data":{"diff":n,"puzz":[...]}}}. A missing key throws
                // JSONException, which is only logged, so the board is not built.
                JSONObject game = msg.getJSONObject("game");
                JSONObject game_data = game.getJSONObject("dg_data");
                game_diff = game_data.getInt("diff");

                JSONArray puzz = game_data.getJSONArray("puzz");
                for (int idx=0; idx < puzz.length(); idx++) {
                    int val = puzz.getInt(idx);
                    game_puzz.add(val);
                }

                startGame();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void startGame() {
        // Difficulty 2 gives 10x6 (60 tiles), 3 gives 12x8 (96), and 5 gives 12x14 (168). Any
        // other value leaves num_rows and num_cols at their previous values, which are 0 on a
        // fresh fragment, so no tiles are made.
        if (game_diff == 2) {
            num_rows = 10;
            num_cols = 6;
            diff_val.setTextColor(getResources().getColor(R.color.games_diff_2));
            slide_hint.setVisibility(View.GONE);
        } else if (game_diff == 3) {
            num_rows = 12;
            num_cols = 8;
            diff_val.setTextColor(getResources().getColor(R.color.games_diff_3));
            slide_hint.setVisibility(View.GONE);
        } else if (game_diff == 5) {
            num_rows = 12;
            num_cols = 14;
            diff_val.setTextColor(getResources().getColor(R.color.games_diff_5));
            slide_hint.setVisibility(View.VISIBLE);
        }
        // The label is looked up by resource name, so difficulty 3 uses the string "game_diff_3".
        diff_val.setText(getResources().getIdentifier("game_diff_" + String.valueOf(game_diff), "string", context.getPackageName()));

        progress_name_self.setText(app.games_user.getProfileByKey("u_nick"));

        ConstraintSet cs = new ConstraintSet();

        // idx runs across rows, so the tile at (r, c) takes puzz[r*num_cols + c]. For difficulty
        // 2, tile (1, 2) takes puzz[8]. puzz must hold at least num_rows*num_cols values.
        for (int idx=0, row=0; row < num_rows; row++) {
            ArrayList<IconBlock> temp_icon_blocks = new ArrayList<>();
            for (int col=0; col < num_cols; col++) {
                int val = game_puzz.get(idx++);
                IconBlock new_game_icon = new IconBlock(row, col, val, IconBlockState.Closed);
                ImageView block_view = new_game_icon.getBlockView();
                // The tag lets onClick find this tile's IconBlock from the clicked view.
                block_view.setTag(new IconTag(row, col));
                block_view.setOnClickListener(this);
                temp_icon_blocks.add(new_game_icon);
                // Every view is added before the ConstraintSet below refers to it by id.
                game_grid.addView(block_view, new_game_icon.getBlockLayoutParams());
            }
            icon_blocks.add(temp_icon_blocks);
        }

        // chain every block to its neighbours, or to the grid at the edges
        for (int row=0; row < icon_blocks.size(); row++) {
            for (int col=0; col < icon_blocks.get(row).size(); col++) {
                int id = icon_blocks.get(row).get(col).getBlockId();
                // Square tiles. The layout params use MATCH_CONSTRAINT, so each size comes only
                // from these constraints.
                cs.setDimensionRatio(id, "1:1");

                if (row==0) {
                    // Packed chains in both directions keep the tiles touching each other and
                    // centred as one block inside game_grid.
                    cs.setHorizontalChainStyle(id, ConstraintSet.CHAIN_PACKED);
                    cs.connect(id, ConstraintSet.TOP, game_grid.getId(), ConstraintSet.TOP);
                } else {
                    cs.setHorizontalChainStyle(id, ConstraintSet.CHAIN_PACKED);
                    cs.connect(id, ConstraintSet.TOP, icon_blocks.get(row - 1).get(col).getBlockId(), ConstraintSet.BOTTOM);
                }

                if (row < icon_blocks.size() - 1) {
                    cs.connect(id, ConstraintSet.BOTTOM, icon_blocks.get(row + 1).get(col).getBlockId(), ConstraintSet.TOP);
                } else {
                    cs.connect(id, ConstraintSet.BOTTOM, game_grid.getId(), ConstraintSet.BOTTOM);
                }

                if (col==0) {
                    cs.setVerticalChainStyle(id, ConstraintSet.CHAIN_PACKED);
                    cs.connect(id, ConstraintSet.START, game_grid.getId(), ConstraintSet.START);
                } else {
                    cs.setVerticalChainStyle(id, ConstraintSet.CHAIN_PACKED);
                    cs.connect(id, ConstraintSet.START, icon_blocks.get(row).get(col - 1).getBlockId(), ConstraintSet.END);
                }

                if (col < icon_blocks.get(row).size() - 1) {
                    cs.connect(id, ConstraintSet.END, icon_blocks.get(row).get(col + 1).getBlockId(), ConstraintSet.START);
                } else {
                    cs.connect(id, ConstraintSet.END, game_grid.getId(), ConstraintSet.END);
                }
            }
        }

        // Applying the set once, after all constraints are gathered, lays out the whole grid in
        // one pass.
        cs.applyTo(game_grid);
    }

    @Override
    public void onClick(View view) {
        // Views without an IconTag are ignored.
        final Object tag = view.getTag();
        if (tag instanceof IconTag) {
            IconTag click_icon = (IconTag) tag;
            IconBlock block = icon_blocks.get(click_icon.getRow()).get(click_icon.getCol());
            processAction(block);
        }
    }

    /**
     * Only Closed tiles react. Pending and Done tiles ignore clicks, so tapping an already open
     * tile twice cannot fill both slots with the same tile.
     */
    private void processAction(IconBlock block) {
        switch (block.getState()) {
            case Closed:
                // The first tile of a pair is only shown. Nothing is scheduled until a second tile
                // opens.
                if (block_pair[0] == null) {
                    block_pair[0] = block;
                    block.setState(IconBlockState.Pending);
                } else if (block_pair[1] == null) {
                    block_pair[1] = block;
                    block.setState(IconBlockState.Pending);

                    // Pairs are compared by value alone. Matching values mark both tiles Done, and
                    // different values close both again, in each case after 1000 ms.
                    if (block_pair[0].getVal() == block_pair[1].getVal()) {
                        play_timer_task = new TimerTask() {
                            @Override
                            public void run() {
                                setPairState(IconBlockState.Done);
                            }
                        };
                        // A one-shot task. It resolves whatever pair is in block_pair when it
                        // runs.
                        play_timer.schedule(play_timer_task, 1000);
                    } else {
                        play_timer_task = new TimerTask() {
                            @Override
                            public void run() {
                                setPairState(IconBlockState.Closed);
                            }
                        };
                        play_timer.schedule(play_timer_task, 1000);
                    }
                } else {
                    // a further click while a pair is shown resolves that pair at once
                    play_timer_task.cancel();
                    play_timer.purge();
                    // The scheduled task is cancelled and purged, so it can't later resolve a new
                    // pair. Running it here posts the pair's resolution to the UI thread. The
                    // block clicked now stays Closed, because this click only resolves the shown
                    // pair.
                    play_timer_task.run();
                }
                break;
            case Pending:
                break;
            case Done:
                break;
        }
    }

    /**
     * Resolving clears both slots, so the next click starts a new pair.
     */
    private void setPairState(IconBlockState state) {
        // TimerTask runs on the Timer's own thread, so the view changes are posted to the UI
        // thread, unless the user has left the screen and there is no activity to post to.
        Activity host = getActivity();
        if (host == null) return;
        host.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If the slots were already cleared, a second resolution of the same pair does
                // nothing.
                if (block_pair[0] != null && block_pair[1] != null) {
                    block_pair[0].setState(state);
                    block_pair[1].setState(state);
                    block_pair[0] = null;
                    block_pair[1] = null;
                }
            }
        });
    }


    /**
     * Closed hides the icon, Pending shows it while waiting to be resolved, and Done shows the
     * matched background without the icon.
     */
    enum IconBlockState {
        Closed,
        Pending,
        Done
    }

    /**
     * Holds a tile's grid position in its view tag.
     */
    class IconTag {
        private int row;
        private int col;

        IconTag(int row, int col) {
            this.row = row;
            this.col = col;
        }

        public int getRow() {
            return row;
        }

        public int getCol() {
            return col;
        }
    }

    /**
     * Holds one tile: its grid position, its value, its state and the ImageView that shows it.
     */
    class IconBlock {
        private int row;
        private int col;
        private int val;
        private IconBlockState state;

        private ImageView image_view;
        private Bitmap image_bitmap;
        private ConstraintLayout.LayoutParams lp;

        IconBlock(int row, int col, int val, IconBlockState state) {
            this.row = row;
            this.col = col;
            this.val = val;

            // MATCH_CONSTRAINT_SPREAD in both directions lets the ConstraintSet decide the tile's
            // width and height.
            lp = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT_SPREAD, ConstraintLayout.LayoutParams.MATCH_CONSTRAINT_SPREAD);

            image_view = new ImageView(getContext());
            // The icon drawable is chosen by value, so value 4 loads "game_memory_4". Alpha 0
            // hides it until the tile opens.
            image_view.setImageResource(getResources().getIdentifier("game_memory_" + String.valueOf(val), "drawable", context.getPackageName()));
            image_view.setImageAlpha(0);
            setState(state);

            // A generated id is unique among views, which the ConstraintSet connections need.
            image_view.setId(View.generateViewId());
        }

        public ImageView getBlockView() {
            return this.image_view;
        }

        public int getBlockId() {
            return this.image_view.getId();
        }

        public ConstraintLayout.LayoutParams getBlockLayoutParams() {
            return this.lp;
        }

        public int getVal() {
            return this.val;
        }

        /**
         * State and look change together, so getState always matches what the tile shows.
         */
        public void setState(IconBlockState state) {
            this.state = state;

            switch (this.state) {
                case Closed:
                    image_view.setBackgroundResource(R.drawable.game_memory_block_closed);
                    image_view.setImageAlpha(0);
                    break;
                case Pending:
                    image_view.setBackgroundResource(R.drawable.game_memory_block_done);
                    image_view.setImageAlpha(255);
                    break;
                case Done:
                    // The icon is removed outright rather than hidden with alpha, leaving only the
                    // background on a matched tile.
                    image_view.setImageResource(0);
                    image_view.setBackgroundResource(R.drawable.game_memory_block_done);
                    break;
            }
        }
        public IconBlockState getState() {
            return this.state;
        }
    }

}

/*
 * Runs a sliding-number puzzle on a square grid whose difficulty and starting layout come from a
 * server through the hosting GamesActivity's socket. Each resume sends a set_view request until a
 * reply has loaded the game. The reply fills game_puzz, and startGame then builds one Tile per
 * cell, chains their views inside game_grid and unlocks input. Releasing a touch on a tile in the
 * empty cell's row or column slides the tiles between them toward the gap, and setProgress
 * recounts the tiles in place; when all are in place it locks input, opens congrats and sends
 * game_done. Each pause sends exit_game with the current layout, and the locked flag, the
 * empty-cell coordinates kept by Tile.setVal and the old_moves/new_moves split are the state these
 * steps share.
 */
package com.evlerel.system.evlerel;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as both click and touch listener on every tile view, but only the touch path moves
 * tiles.
 */
public class GameSlideFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {
    public static final String TAG = "GameSlideFragment";

    /**
     * Sent as the "view" field of the set_view request.
     */
    public String view_name = "game_slide";

    private Context context;

    private Activity activity;

    private App app;

    /**
     * True once a successful reply has been handled; onCreateView clears it so a new view
     * hierarchy loads the game again.
     */
    private boolean loaded;
    /**
     * While true, processMove ignores touches; it is set during loading and after the puzzle is
     * solved.
     */
    private boolean locked;

    private ConstraintLayout screen_layout;

    private ImageButton back_btn;

    private TextView diff_val;
    private TextView moves_val;
    private ConstraintLayout game_grid;

    private ConstraintLayout progress_layout_self;
    private ProgressBar progress_bar_self;
    private TextView progress_name_self;
    private ConstraintLayout progress_layout_other;
    private ProgressBar progress_bar_other;
    private TextView progress_name_other;

    private static final String ARG_PLAY_TYPE = "play_type";
    private static final String ARG_GAME_ID = "game_id";
    /**
     * Sent with every request; the value 1 also hides the opponent's progress bar.
     */
    private int play_type;
    private int game_id;

    private int game_diff;
    /**
     * old_moves holds moves already reported (the saved "mv" plus each batch flushed by exitGame),
     * new_moves those made since; the counter shows their sum.
     */
    int old_moves;
    int new_moves;
    /**
     * Flat row-major list of cell values with 0 for the empty cell; startGame reads num_rows *
     * num_cols entries from it, so a shorter list throws IndexOutOfBoundsException.
     */
    private ArrayList<Integer> game_puzz;
    private ArrayList<Integer> game_progress;

    private int num_rows;
    private int num_cols;

    private int progress_count;

    /**
     * Indexed as tiles[row][col]; tiles keep their grid position for the whole game and only their
     * values change.
     */
    ArrayList<ArrayList<Tile>> tiles;

    /**
     * Written only by Tile.setVal when a tile receives 0, so they track whichever tile was last
     * given 0.
     */
    private int empty_tile_row;
    private int empty_tile_col;

    /**
     * Pairs a cell's value with its TextView; the 0 x 0 layout params leave the view's size
     * entirely to the constraints set in startGame.
     */
    class Tile {
        private int index;
        private int row;
        private int col;
        private int val;

        private ConstraintLayout.LayoutParams lp;
        private TextView text_view;

        Tile(int i, int r, int c, int v){
            index = i;
            row = r;
            col = c;

            lp = new ConstraintLayout.LayoutParams(0, 0);

            text_view = new TextView(getActivity());

            // Runs after row and col are assigned because a 0 value copies them into the
            // fragment's empty-cell coordinates.
            setVal(v);

            text_view.setId(View.generateViewId());
            // The tag lets processMove map a touched view back to its cell in tiles.
            text_view.setTag(new TileTag(i, r, c));
            text_view.setGravity(Gravity.CENTER);
        }

        public TextView getBlockView(){
            return text_view;
        }

        public int getBlockId(){
            return text_view.getId();
        }

        public ConstraintLayout.LayoutParams getBlockLayoutParams(){
            return lp;
        }

        public int getVal() {
            return val;
        }

        /**
         * Giving a non-zero value to the current empty tile does not move the empty coordinates;
         * they change only when some tile is given 0, so callers must clear the new empty tile
         * after filling the old one.
         */
        public void setVal(int v) {
            val = v;
            if (v == 0) {
                text_view.setBackgroundResource(R.drawable.game_slide_empty);
                text_view.setText(null);
                empty_tile_row = row;
                empty_tile_col = col;
            } else {
                text_view.setBackgroundResource(R.drawable.game_slide_block);
                text_view.setText(String.valueOf(val));
            }
        }
    }

    /**
     * Holds the position a tile was built at; since tiles never change cells, these stay valid for
     * lookups into tiles.
     */
    class TileTag {
        int index;
        int row;
        int col;

        TileTag(int i, int r, int c){
            index = i;
            row = r;
            col = c;
        }
    }

    public GameSlideFragment() {
        // Required empty public constructor
    }

    /**
     * Arguments go in a Bundle so they survive fragment re-creation; onCreate reads them back.
     */
    public static GameSlideFragment newInstance(int t, int id) {
        GameSlideFragment fragment = new GameSlideFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PLAY_TYPE, t);
        args.putInt(ARG_GAME_ID, id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();
        context = getContext();

        // Requires the application object to be an App.
        app = (App) activity.getApplication();

        if (getArguments() != null) {
            play_type = getArguments().getInt(ARG_PLAY_TYPE);
            game_id = getArguments().getInt(ARG_GAME_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With num_rows at 0, an exitGame before loading finishes loops over no cells and sends an
        // empty puzzle.
        loaded = false;
        num_rows = 0;

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_game_slide, container, false);

        screen_layout = view.findViewById(R.id.layout);

        back_btn = view.findViewById(R.id.back_btn);

        diff_val = view.findViewById(R.id.diff_val);
        moves_val = view.findViewById(R.id.moves_val);
        game_grid = view.findViewById(R.id.game_grid);

        progress_layout_self = view.findViewById(R.id.progress_layout_self);
        progress_bar_self = view.findViewById(R.id.progress_bar_self);
        progress_name_self = view.findViewById(R.id.progress_name_self);
        progress_layout_other = view.findViewById(R.id.progress_layout_other);
        progress_bar_other = view.findViewById(R.id.progress_bar_other);
        progress_name_other = view.findViewById(R.id.progress_name_other);

        tiles = new ArrayList<>();

        game_puzz = new ArrayList<>();
        game_progress = new ArrayList<Integer>();

        // Input stays locked until startGame finishes building the grid.
        locked = true;

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // getDailyGame does nothing once loaded is true, so resuming over the same view keeps the
        // current board.
        getDailyGame();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Leave game
        exitGame();
    }


    /**
     * Called on every pause. It sends the current layout in row-major order together with only
     * the moves made since the last exit_game, new_moves, which then count into old_moves. If the
     * game never loaded into this view, num_rows is 0 and an empty puzzle is sent.
     */
    private void exitGame(){
        // The layout and move counts here travel to the server through the host activity's socket,
        // which requires the host to be a GamesActivity.
        JSONObject data_msg = new JSONObject();
        try {
            JSONArray puzz_ary = new JSONArray();
            for (int i = 0; i < num_rows; i++) {
                for (int j = 0; j < num_cols; j++) {
                    // Reads values in row-major order, the same order game_puzz is read in, so the
                    // saved layout can be restored as a user puzzle.
                    puzz_ary.put(tiles.get(i).get(j).getVal());
                }
            }

            data_msg.put("action", "exit_game");
            data_msg.put("play_type", play_type);
            data_msg.put("game_id", String.valueOf(game_id));
            data_msg.put("moves", new_moves);
            data_msg.put("puzz", puzz_ary.toString());

            ((GamesActivity) getActivity()).socketSendMessage(data_msg, null);
            // Folding new_moves into old_moves keeps the displayed total while ensuring a later
            // exit_game or game_done reports only newer moves.
            old_moves += new_moves;
            new_moves = 0;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Only sends the request; the board is built later, when the reply arrives.
     */
    private void getDailyGame(){
        if (!loaded) {
            locked = true;

            JSONObject data_msg = new JSONObject();
            try {
                data_msg.put("action", "set_view");
                data_msg.put("view", view_name);
                data_msg.put("play_type", play_type);
                data_msg.put("game_id", String.valueOf(game_id));

                ((GamesActivity) getActivity()).socketSendMessage(data_msg, new GamesActivity.GamesCallbackInterface() {
                    @Override
                    public void MsgCallBack(JSONObject data) {
                        // The reply is handled on the callback in socketReplyGetDailyGame.
                        socketReplyGetDailyGame(data);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    public void socketReplyGetDailyGame(JSONObject data) {
        // A reply that comes after the user left this screen is dropped.
        if (!isAdded()) return;
        try {
            // A missing "res" throws JSONException, which is caught below, leaving the screen
            // locked with no grid.
            boolean res = data.getBoolean("res");
            if (!res){
                // Request failed. Back to game selection
                ((GamesActivity)getActivity()).popBackStackImmediate();
            } else {
                loaded = true;

                // Both counters start at zero and old_moves then takes the saved "mv" if the
                // user's record has one.
                old_moves = 0;
                new_moves = 0;
                JSONObject game = data.getJSONObject("game");
                JSONObject game_data = game.getJSONObject("dg_data");

                game_diff = game_data.getInt("diff");

                JSONArray game_ary = game_data.getJSONArray("puzz");

                // "user_game" must exist; its "mv" and "puzz" fields are each optional.
                JSONObject user_game = data.getJSONObject("user_game");
                if (user_game.has("mv")) {
                    old_moves = user_game.getInt("mv");
                }
                // Use the user's saved puzzle if present, else the server game
                if (user_game.has("puzz")) {
                    JSONArray user_puzz = user_game.getJSONArray("puzz");
                    for (int i = 0; i < user_puzz.length(); i++) {
                        // Appends to the list that onCreateView created empty, so game_puzz holds
                        // exactly one puzzle per loaded view.
                        game_puzz.add(user_puzz.getInt(i));
                    }
                } else {
                    for (int i = 0; i < game_ary.length(); i++) {
                        game_puzz.add(game_ary.getInt(i));
                    }
                }

                startGame();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void startGame() {
        ConstraintLayout.LayoutParams lp;

        // Difficulty picks the grid size: 1 gives 4 x 4, 2 gives 5 x 5 and 3 gives 6 x 6.
        if (game_diff == 1) {
            num_rows = 4;
            num_cols = 4;
            diff_val.setText(R.string.game_diff_1);
            diff_val.setTextColor(ContextCompat.getColor(getContext(), R.color.games_diff_1));
        } else if (game_diff == 2) {
            num_rows = 5;
            num_cols = 5;
            diff_val.setText(R.string.game_diff_2);
            diff_val.setTextColor(ContextCompat.getColor(getContext(), R.color.games_diff_2));
        } else if (game_diff == 3) {
            num_rows = 6;
            num_cols = 6;
            diff_val.setText(R.string.game_diff_3);
            diff_val.setTextColor(ContextCompat.getColor(getContext(), R.color.games_diff_3));
        }

        // Shows only the previously recorded moves; setProgress then rewrites this with the
        // formatted total.
        moves_val.setText(String.valueOf(old_moves));

        progress_name_self.setText(app.games_user.getProfileByKey("u_nick"));
        // The maximum equals the cell count, which is the value setProgress reaches on a solved
        // board.
        progress_bar_self.setMax(num_rows * num_cols);

        if (play_type == 1) {
            // Hide game vs user
            progress_layout_other.setVisibility(View.GONE);
        }

        ConstraintSet set = new ConstraintSet();

        int index = 0;
        for (int i = 0; i < num_rows; i++) {
            ArrayList<Tile> tile_row_ary = new ArrayList<Tile>();
            for (int j = 0; j < num_cols; j++) {

                // index runs row-major, so on a 4 x 4 grid cell (2, 1) takes game_puzz[2 * 4 + 1]
                // = game_puzz[9].
                Tile tile = new Tile(index, i, j, game_puzz.get(index));

                tile_row_ary.add(tile);

                // Set event listener
                tile.getBlockView().setOnClickListener(this);
                // Registering a click listener makes the view clickable, so the View's own touch
                // handling claims the gesture and this touch listener still receives ACTION_UP.
                tile.getBlockView().setOnTouchListener(this);

                lp = tile.getBlockLayoutParams();
                game_grid.addView(tile.getBlockView(), lp);

                index++;
            }
            tiles.add(tile_row_ary);
        }

        // A second pass is needed because each tile is connected to neighbours whose views and ids
        // must already exist.
        for (int i = 0; i < num_rows; i++) {
            for (int j = 0; j < num_cols; j++) {
                int block_id = tiles.get(i).get(j).getBlockId();

                // Every side is tied to the neighbouring tile or to the grid edge, so each row and
                // column forms a chain; with 0 x 0 size and a 1:1 ratio the tiles share the grid
                // equally and stay square.
                set.setDimensionRatio(block_id, "1:1");

                if (i == 0) {
                    set.connect(block_id, ConstraintSet.TOP, game_grid.getId(), ConstraintSet.TOP);
                } else {
                    set.connect(block_id, ConstraintSet.TOP, tiles.get(i - 1).get(j).getBlockId(), ConstraintSet.BOTTOM);
                }

                if (i == num_rows - 1) {
                    set.connect(block_id, ConstraintSet.BOTTOM, game_grid.getId(), ConstraintSet.BOTTOM);
                } else {
                    set.connect(block_id, ConstraintSet.BOTTOM, tiles.get(i + 1).get(j).getBlockId(), ConstraintSet.TOP);
                }

                if (j == 0) {
                    set.connect(block_id, ConstraintSet.LEFT, game_grid.getId(), ConstraintSet.LEFT);
                } else {
                    set.connect(block_id, ConstraintSet.LEFT, tiles.get(i).get(j - 1).getBlockId(), ConstraintSet.RIGHT);
                }

                if (j == num_cols - 1) {
                    set.connect(block_id, ConstraintSet.RIGHT, game_grid.getId(), ConstraintSet.RIGHT);
                } else {
                    set.connect(block_id, ConstraintSet.RIGHT, tiles.get(i).get(j + 1).getBlockId(), ConstraintSet.LEFT);
                }
            }
        }

        // Applies all the constraints collected above to the tile views now in game_grid.
        set.applyTo(game_grid);

        // Counts tiles already in place, so a saved or already-solved layout shows its progress at
        // once.
        setProgress();

        locked = false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Only ACTION_UP triggers a move; returning false lets the View's own touch handling
        // proceed as well.
        switch (motionEvent.getAction()){
            case MotionEvent.ACTION_DOWN:{
                break;
            }
            case MotionEvent.ACTION_MOVE:{
                break;
            }
            case MotionEvent.ACTION_UP:{
                processMove(view);
                break;
            }
        }
        return false;
    }

    private void processMove(View view) {
        if (!locked) {
            TileTag tile_tag = (TileTag) view.getTag();

            Tile active_tile = tiles.get(tile_tag.row).get(tile_tag.col);
            // The empty tile comes from the fragment-wide coordinates that Tile.setVal keeps
            // current.
            Tile empty_tile = tiles.get(empty_tile_row).get(empty_tile_col);

            // Tapping the empty cell does nothing, not even a progress refresh.
            if (active_tile.getVal() != 0) {
                int process_row = 0;
                int process_col = 0;
                String row_col = "";
                String direction = "forward";

                // Example: empty at (2, 3) and tap at (2, 0) gives process_col = 3 and "forward";
                // tap at (2, 3) with the empty cell at (2, 0) gives -3 and "backward".
                if (active_tile.row == empty_tile_row) {
                    row_col = "row";
                    process_col = empty_tile.col - active_tile.col;
                    if (process_col < 0) {
                        direction = "backward";
                    }
                } else if (active_tile.col == empty_tile_col) {
                    row_col = "col";
                    process_row = empty_tile.row - active_tile.row;
                    if (process_row < 0) {
                        direction = "backward";
                    }
                }

                // If the tapped tile shares neither row nor column with the gap, row_col stays
                // empty and no tile moves.
                if (row_col != "" && (process_row != 0 || process_col != 0)) {
                    // Loops once per cell between the tapped tile and the gap, so a distance of 3
                    // shifts three tiles.
                    for (int i = 0; i < Math.abs(row_col == "row" ? process_col: process_row); i++) {
                        // Each pass takes the neighbour of the gap on the tapped side; copying its
                        // value into the gap before clearing it matters, because clearing first
                        // would copy 0 and setVal(0) moves the gap coordinates one step toward the
                        // tapped tile.
                        Tile temp_tile;
                        if (row_col == "row") {
                            if (direction == "backward") {
                                temp_tile = tiles.get(empty_tile_row).get(empty_tile_col + 1);
                            } else {
                                temp_tile = tiles.get(empty_tile_row).get(empty_tile_col - 1);
                            }
                        } else {
                            if (direction == "backward") {
                                temp_tile = tiles.get(empty_tile_row + 1).get(empty_tile_col);
                            } else {
                                temp_tile = tiles.get(empty_tile_row - 1).get(empty_tile_col);
                            }
                        }

                        // Set moved
                        tiles.get(empty_tile_row).get(empty_tile_col).setVal(temp_tile.getVal());

                        // Set empty
                        temp_tile.setVal(0);

                        // Each one-cell shift counts as a move, so sliding three tiles adds 3.
                        new_moves++;
                    }
                }

                // Also runs when the tap was off the gap's row and column, just refreshing the
                // display.
                setProgress();
            }
        }
    }

    private void setProgress() {
        // Shows the running total of recorded plus unreported moves.
        moves_val.setText(getString(R.string.game_slide_moves, old_moves + new_moves));

        progress_count = 0;
        // count is the value expected at the current cell: 1 at (0, 0), rising row by row.
        int count = 1;
        for (int i = 0; i < num_rows; i++) {
            for (int j = 0; j < num_cols; j++) {
                if (tiles.get(i).get(j).getVal() == count){
                    progress_count++;
                }
                // The last cell is counted regardless of its value; on a 4 x 4 board with 1 to 15
                // in order, 15 matches plus this one give 16, which equals the cell count.
                if (i == num_rows - 1 && j == num_cols - 1) {
                    progress_count++;
                }
                count++;
            }
        }

        // The animated setProgress overload exists from API 24 (Android N); older versions set the
        // value without animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            progress_bar_self.setProgress(progress_count, true);
        } else {
            progress_bar_self.setProgress(progress_count);
        }

        // Reaching the cell count means every numbered tile is where it belongs.
        if (progress_count == num_rows * num_cols) {
            // Puzzle solved
            locked = true;

            // Call GamesActivity congrats Fragment
            ((GamesActivity)getActivity()).startCongrats(0, null);

            // Send game done
            sendGameDone();
        }
    }

    /**
     * Reports only the moves made since the last exit_game. The reply decides between returning
     * to selection and showing a ranked congrats screen.
     */
    private void sendGameDone(){
        // Input is kept locked while the game_done reply is pending.
        locked = true;

        JSONObject data_msg = new JSONObject();
        try {
            data_msg.put("action", "game_done");
            data_msg.put("play_type", play_type);
            data_msg.put("game_id", String.valueOf(game_id));
            // Sends only the moves since the last exit_game, matching how exitGame reports its own
            // batch.
            data_msg.put("moves", new_moves);

            ((GamesActivity) getActivity()).socketSendMessage(data_msg, new GamesActivity.GamesCallbackInterface() {
                @Override
                public void MsgCallBack(JSONObject data) {
                    socketReplySendGameDone(data);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void socketReplySendGameDone(JSONObject data){
        // A reply that comes after the user left this screen is dropped.
        if (!isAdded()) return;
        try {
            boolean res = data.getBoolean("res");
            if (!res){
                // Request failed. Back to game selection
                ((GamesActivity)getActivity()).popBackStackImmediate();
            } else {
                // A successful reply without "prize_level" returns to game selection instead of
                // opening a ranked congrats screen.
                if (!data.has("prize_level")) {
                    ((GamesActivity)getActivity()).popBackStackImmediate();
                } else {
                    int prize_level = data.getInt("prize_level");
                    int rankIndex = data.getInt("index");
                    int numGames = data.getInt("num_games");
                    // The subtitle is formatted with the player's rank index and the total number
                    // of games from the reply.
                    String subtitle = getString(R.string.game_congrats_subtitle_rank, rankIndex, numGames);
                    ((GamesActivity) getActivity()).startCongrats(prize_level, subtitle);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Left empty because moves are handled in onTouch on ACTION_UP; the click listener only keeps
     * each tile clickable.
     */
    @Override
    public void onClick(View v) {
    }

}

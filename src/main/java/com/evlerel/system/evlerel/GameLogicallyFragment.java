/*
 * Runs a code-breaking color puzzle screen that talks to a server through the socket methods of
 * the hosting GamesActivity. On each resume it asks for the day's game until one is loaded; the
 * reply fills the puzzle, a color-count map and any earlier attempts, and startGame then builds
 * the whole board in code: a column of color choices, a column of guess rows that each end in an
 * indicator, and a result row at the bottom. The player drags a color onto a cell of the active
 * row and clicks that row's indicator to score it. Scoring fills the indicator pegs, moves the
 * progress bar and opens the next row, or ends the game with a game_done message whose reply picks
 * the congrats subtitle. Completed rows not yet sent wait in new_guesses until a pause or the end
 * of the game, and the locked flag keeps touches and indicator clicks out while loading, scoring
 * and after the end.
 */
package com.evlerel.system.evlerel;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own touch, drag and click listener for every block it creates. The tag set
 * on each view (a ChoiceTag, GuessTag or IndicatorTag) tells the shared handlers which block
 * raised the event.
 */
public class GameLogicallyFragment extends Fragment implements View.OnTouchListener, View.OnDragListener, View.OnClickListener {

    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_PLAY_TYPE = "play_type";
    private static final String ARG_GAME_ID = "game_id";

    public static final String TAG = "GameLogicallyFragment";
    /**
     * Sent as the "view" value of the set_view request.
     */
    public String view_name = "game_logically";

    private Activity activity;
    private Context context;
    private ConstraintLayout screen_layout, game_grid, choices_column_outer, choices_column, guesses_column, result_row;
    private ConstraintLayout progress_layout_self, progress_layout_other;
    private ProgressBar progress_bar_self, progress_bar_other;
    private View result_separator;
    private TextView diff_val, progress_name_self, progress_name_other;

    /**
     * Index i holds color i+1, so color id c is found at c-1; onTouch depends on this.
     */
    private ArrayList<ChoiceBlock> choices_blocks;
    private ArrayList<IndicatorLayout> indicator_layouts;
    private ArrayList<ResultBlock> result_blocks;
    private ArrayList<ConstraintLayout> rows_layouts;
    /**
     * Cells indexed [row][col]; row 0 is the top row of the guesses column.
     */
    private ArrayList<ArrayList<GuessBlock>> guesses_blocks;
    /**
     * game_diff comes from the server and only the values 2 and 3 set a board size in startGame.
     */
    private int play_type, game_id, game_diff;
    /**
     * Color id picked up on ACTION_DOWN and placed by the next drop; 0 stands for an empty cell,
     * and no drag starts from one.
     */
    private int dragged_choice;

    private int num_choices, num_guess_blocks;
    /**
     * Only the active row accepts drops and indicator clicks; num_guesses is the number of rows on
     * the board.
     */
    private int active_guess_row, num_guesses;

    /**
     * Solution colors in order, one per guess column, so its size equals num_guess_blocks.
     */
    private ArrayList<Integer> game_puzz;
    /**
     * game_progress holds rows restored from the server; new_guesses holds completed rows entered
     * on this screen that have not been sent yet.
     */
    private ArrayList<ArrayList<Integer>> game_progress, new_guesses;
    /**
     * Maps each puzzle color to its number of occurrences; for example the puzzle [1,2,2,5] gives
     * {1:1, 2:2, 5:1}.
     */
    private HashMap<Integer, Integer> game_puzz_count;
    /**
     * True while the board is loading, while a guess is being scored and after the game has ended.
     */
    private boolean locked;

    private App app;


    /**
     * Values travel in the arguments Bundle rather than in fields, so they survive the fragment
     * being recreated.
     */
    public static GameLogicallyFragment newInstance(int play_type, int game_id) {
        GameLogicallyFragment fragment = new GameLogicallyFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PLAY_TYPE, play_type);
        args.putInt(ARG_GAME_ID, game_id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached here because the inner block classes use context and app; the cast needs the
        // application class to be App.
        this.activity = getActivity();
        this.context = getContext();
        this.app = (App) activity.getApplication();

        // Without arguments play_type and game_id stay 0 and are sent to the server as such.
        if (getArguments() != null) {
            play_type = getArguments().getInt(ARG_PLAY_TYPE);
            game_id = getArguments().getInt(ARG_GAME_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_game_logically, container, false);

        screen_layout = (ConstraintLayout) v.findViewById(R.id.layout);
        diff_val = (TextView) v.findViewById(R.id.diff_val);
        progress_layout_self = (ConstraintLayout) v.findViewById(R.id.progress_layout_self);
        progress_bar_self = (ProgressBar) v.findViewById(R.id.progress_bar_self);
        progress_name_self = (TextView) v.findViewById(R.id.progress_name_self);
        progress_layout_other = (ConstraintLayout) v.findViewById(R.id.progress_layout_other);
        progress_bar_other = (ProgressBar) v.findViewById(R.id.progress_bar_other);
        progress_name_other = (TextView) v.findViewById(R.id.progress_name_other);
        game_grid = (ConstraintLayout) v.findViewById(R.id.game_grid);
        choices_column_outer = (ConstraintLayout) v.findViewById(R.id.choices_column_outer);
        choices_column = (ConstraintLayout) v.findViewById(R.id.choices_column);
        guesses_column = (ConstraintLayout) v.findViewById(R.id.guesses_column);

        // A new view starts with empty collections, so an empty game_puzz makes getDailyGame
        // request the game again and startGame build a fresh board.
        game_puzz = new ArrayList<Integer>();
        game_puzz_count = new HashMap<Integer, Integer>();
        game_progress = new ArrayList<ArrayList<Integer>>();
        new_guesses = new ArrayList<ArrayList<Integer>>();
        choices_blocks = new ArrayList<ChoiceBlock>();
        rows_layouts = new ArrayList<ConstraintLayout>();
        guesses_blocks = new ArrayList<ArrayList<GuessBlock>>();
        indicator_layouts =  new ArrayList<IndicatorLayout>();
        result_blocks = new ArrayList<ResultBlock>();

        // Touches stay ignored until startGame finishes.
        locked = true;
        return v;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Returns at once when a puzzle is already loaded.
        getDailyGame();
    }


    @Override
    public void onPause() {
        super.onPause();
        // Pending guesses are sent every time the screen loses the foreground.
        exitGame();
    }


    /**
     * This runs on every pause. new_guesses holds only the rows entered since the last exit_game,
     * not the restored ones, and is emptied once they are sent.
     */
    private void exitGame() {
        // send the guesses made so far when the game is left
        JSONObject json_message = new JSONObject();
        try {
            // The JSONArray constructor turns each inner list into a nested array, so two rows
            // become [[1,2,3,4],[2,2,1,3]]; that array is then sent as a string.
            JSONArray json_array = new JSONArray(new_guesses);
            json_message.put("action" , "exit_game");
            json_message.put("play_type" , play_type);
            // game_id goes out as a string here and in every other message.
            json_message.put("game_id" , String.valueOf(game_id));
            json_message.put("attempts" , json_array.toString());
            ((GamesActivity) getActivity()).socketSendMessage(json_message, null);
            // Reached only when every put succeeded, so if building the message throws, the rows
            // are kept and go out with the next pause.
            new_guesses.clear();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * This runs on every resume but requests the game only until it is loaded, so a resume keeps
     * the board; the board is unlocked only after the reply arrives and startGame finishes.
     */
    private void getDailyGame() {
        if (!game_puzz.isEmpty()) return;
        // Set again here because a request can start after an earlier load failed and left the
        // board empty.
        locked = true;
        // The reply arrives through the callback and goes to socketReplyGetDailyGame.
        JSONObject json_message = new JSONObject();
        try {
            // set the current view and request the game
            json_message.put("action" , "set_view");
            json_message.put("view" , view_name);
            json_message.put("play_type" , play_type);
            json_message.put("game_id" , String.valueOf(game_id));
            ((GamesActivity) getActivity()).socketSendMessage(json_message, new GamesActivity.GamesCallbackInterface() {
                @Override
                public void MsgCallBack(JSONObject message) {
                    socketReplyGetDailyGame(message);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Fills game_diff, game_puzz, game_puzz_count and game_progress from the reply and then builds
     * the board; when "res" is false the screen is popped.
     */
    public void socketReplyGetDailyGame(JSONObject json_message) {
        // A reply that comes after the user left this screen is dropped.
        if (!isAdded()) return;
        try {
            // A missing key raises JSONException, which is only logged, so the board stays locked
            // and unbuilt.
            if (json_message.getBoolean("res")) {
                JSONObject json_daily_game = json_message.getJSONObject("game");
                JSONObject json_dg_data = json_daily_game.getJSONObject("dg_data");
                // The difficulty must be set before startGame, which reads it to size the board,
                // and before IndicatorLayout objects are built, since they read it too.
                game_diff = json_dg_data.getInt("diff");
                JSONArray json_puzz = json_dg_data.getJSONArray("puzz");
                JSONObject json_user_game = json_message.getJSONObject("user_game");
                // create the puzzle from json_array and a hashmap which will contain the counts
                // of each puzzle color to allow for easy validity testing of the guesses
                for (int i=0; i<json_puzz.length(); i++) {
                    // Puzzle values are color ids matching the 1-based choice idents.
                    int p = json_puzz.getInt(i);
                    game_puzz.add(p);
                    // Example: [3,3,1] first stores 3->1, then raises it to 3->2, then adds 1->1.
                    if (game_puzz_count.containsKey(p)) game_puzz_count.put(p, game_puzz_count.get(p)+1);
                    else game_puzz_count.put(p, 1);
                }
                // if the user previously made any attempts in this game, get the progress
                if (json_user_game.has("att")) {
                    // Each entry in "att" is one earlier row of color ids, in the order it was
                    // played.
                    JSONArray json_prog = json_user_game.getJSONArray("att");
                    for (int i = 0; i < json_prog.length(); i++) {
                        // A stored row is expected to hold no more cells than num_guess_blocks,
                        // because setInitialProgress writes its values into cells by index.
                        JSONArray json_inner_att = json_prog.getJSONArray(i);
                        ArrayList<Integer> row = new ArrayList<Integer>();
                        for (int j=0; j<json_inner_att.length(); j++) {
                            row.add(json_inner_att.getInt(j));
                        }
                        game_progress.add(row);
                    }
                }
                // startGame builds the views and then replays the restored rows.
                startGame();
            } else {
                ((GamesActivity) getActivity()).popBackStackImmediate();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds the board in order: the choices column, the guess rows with their cells and
     * indicators, the result row, and then the constraints for each. It finishes by restoring
     * progress and unlocking. Every view gets a generated id before any ConstraintSet refers to
     * it.
     */
    private void startGame() {
        ConstraintLayout.LayoutParams lp;
        ConstraintSet cs;

        // Set game visuals according to difficulty
        if (game_diff == 2) {
            // Difficulty 2 gives 6 colors, 4 cells per row and 10 rows; difficulty 3 gives 8
            // colors, 5 cells and 12 rows.
            num_choices = 6;
            num_guess_blocks = 4;
            num_guesses = 10;
            diff_val.setText(R.string.game_diff_2);
            diff_val.setTextColor(ContextCompat.getColor(getContext(), R.color.games_diff_2));
        } else if (game_diff == 3) {
            num_choices = 8;
            num_guess_blocks = 5;
            num_guesses = 12;
            diff_val.setText(R.string.game_diff_3);
            diff_val.setTextColor(ContextCompat.getColor(getContext(), R.color.games_diff_3));
        }

        // The bar's maximum is the row count, so each scored row moves it one step.
        progress_name_self.setText(app.games_user.getProfileByKey("u_nick"));
        progress_bar_self.setMax(num_guesses);

        // Create the color choices column
        cs = new ConstraintSet();
        // Idents start at 1 because 0 marks an empty cell and the ident picks the drawable
        // game_logically_choice_<ident>.
        for (int i = 1; i<=num_choices; i++) {
            ChoiceBlock choice_block = new ChoiceBlock(i);
            ImageView image_view = choice_block.getBlockView();
            image_view.setTag(new ChoiceTag(i));
            image_view.setOnTouchListener(this);
            choices_blocks.add(choice_block);
            lp = choice_block.getBlockLayoutParams();
            choices_column.addView(image_view, lp);
        }
        // Each block is tied top to the previous block and bottom to the next one with 10 px
        // margins; the first is tied to the column top and the last to the column bottom. This
        // forms one packed vertical chain of square blocks, centered in the column.
        for (int i = 0; i<num_choices; i++) {
            int cb_id = choices_blocks.get(i).getBlockId();
            // constraints on the block itself
            cs.setDimensionRatio(cb_id, "1:1");
            cs.connect(cb_id, ConstraintSet.START, choices_column.getId(), ConstraintSet.START);
            cs.connect(cb_id, ConstraintSet.END, choices_column.getId(), ConstraintSet.END);
            // The chain needs both ends anchored to the parent; with only one end anchored the
            // blocks would not form a chain.
            if (i == 0) {
                cs.connect(cb_id, ConstraintSet.TOP, choices_column.getId(), ConstraintSet.TOP, 10);
            } else {
                cs.connect(cb_id, ConstraintSet.TOP, choices_blocks.get(i - 1).getBlockId(), ConstraintSet.BOTTOM, 10);
            }
            if (i<num_choices-1) {
                cs.connect(cb_id, ConstraintSet.BOTTOM, choices_blocks.get(i + 1).getBlockId(), ConstraintSet.TOP, 10);
            } else {
                cs.connect(cb_id, ConstraintSet.BOTTOM, choices_column.getId(), ConstraintSet.BOTTOM, 10);
            }
            cs.setVerticalChainStyle(cb_id, ConstraintSet.CHAIN_PACKED);
        }
        // The ConstraintSet is built from scratch rather than cloned, so only the blocks it names
        // get constraints.
        cs.applyTo(choices_column);

        // cs_2 gathers the constraints of the guesses column itself (its rows and the result row)
        // across all loop passes, while cs is remade for each row's contents.
        ConstraintSet cs_2 = new ConstraintSet();

        // Create the guesses column
        for(int i = 0; i<num_guesses; i++) {
            // create a row layout to contain the color choices and an indicator
            ConstraintLayout row_layout = new ConstraintLayout(getContext());
            // The id is needed before the ConstraintSets below can refer to this row.
            row_layout.setId(View.generateViewId());
            rows_layouts.add(row_layout);

            // create all the guess blocks and add them to the row layout
            ArrayList<GuessBlock> guess_blocks_in_row = new ArrayList<GuessBlock>();
            // Each cell starts empty with the inactive circle background.
            for(int b=0; b<num_guess_blocks; b++) {
                GuessBlock block = new GuessBlock(i, b);
                ImageView block_image = block.getBlockView();
                // The tag gives onTouch and onDrag the cell's row and column.
                block_image.setTag(new GuessTag(i, b));
                block_image.setOnTouchListener(this);
                // Only guess cells get a drag listener, so colors can be dropped only onto cells.
                block_image.setOnDragListener(this);
                guess_blocks_in_row.add(block);
                lp = block.getBlockLayoutParams();
                row_layout.addView(block_image, lp);
            }

            // add an indicator for the results of the row; clicking it submits the guess
            IndicatorLayout indicator_layout = new IndicatorLayout(i);
            // The indicator sits in the same row layout, after the last cell.
            ConstraintLayout layout = indicator_layout.getBlockView();
            layout.setTag(new IndicatorTag(i));
            // Clicking the indicator is how a row is submitted for scoring.
            layout.setOnClickListener(this);
            indicator_layouts.add(indicator_layout);
            lp = indicator_layout.getBlockLayoutParams();
            row_layout.addView(layout, lp);

            // add all the blocks to the guess blocks array
            guesses_blocks.add(guess_blocks_in_row);

            // add the row layout to the guesses column
            lp = new ConstraintLayout.LayoutParams(0, 0);
            // Size 0 by 0 means match constraints, so the row takes its size from the constraints
            // set below.
            guesses_column.addView(row_layout, lp);
        }

        // Create the result row
        lp = new ConstraintLayout.LayoutParams(0, 0);
        // The result row sits below the last guess row inside the guesses column.
        result_row = new ConstraintLayout(getContext());
        // getColor(int) on Resources is the older lookup that takes no theme.
        result_row.setBackgroundColor(getResources().getColor(R.color.game_logically_guess_background_inactive));
        result_row.setId(View.generateViewId());
        guesses_column.addView(result_row, lp);

        // The 1 dp separator line inside the result row.
        lp = new ConstraintLayout.LayoutParams(0, 0);
        result_separator = new View(getContext());
        result_separator.setBackgroundColor(getResources().getColor(R.color.game_logically_separator));
        result_separator.setId(View.generateViewId());
        result_row.addView(result_separator, lp);

        // num_guess_blocks+1 blocks: 5 for difficulty 2 and 6 for difficulty 3.
        for (int i=0; i<num_guess_blocks+1; i++) {
            ResultBlock r_block = new ResultBlock(i);
            result_blocks.add(r_block);
            lp = r_block.getBlockLayoutParams();
            result_row.addView(r_block.getBlockView(), lp);
        }


        // Chain the row layouts of the guesses column
        for (int i=0; i<num_guesses; i++) {
            // A new ConstraintSet for each row, because each set is applied to a different parent
            // layout.
            cs = new ConstraintSet();
            int row_layout_id = rows_layouts.get(i).getId();
            // Rows stretch across the column and form a vertical chain with 10 px gaps; the last
            // row's bottom is tied to the result row.
            cs_2.connect(row_layout_id, ConstraintSet.START, guesses_column.getId(), ConstraintSet.START);
            cs_2.connect(row_layout_id, ConstraintSet.END, guesses_column.getId(), ConstraintSet.END);
            if (i == 0) {
                cs_2.connect(row_layout_id, ConstraintSet.TOP, guesses_column.getId(), ConstraintSet.TOP, 10);
            } else {
                cs_2.connect(row_layout_id, ConstraintSet.TOP, rows_layouts.get(i-1).getId(), ConstraintSet.BOTTOM, 10);
            }
            if (i<num_guesses-1) {
                cs_2.connect(row_layout_id, ConstraintSet.BOTTOM, rows_layouts.get(i + 1).getId(), ConstraintSet.TOP, 10);
            } else {
                // The result row closes the chain of rows, so the rows share the height left above
                // it.
                cs_2.connect(row_layout_id, ConstraintSet.BOTTOM, result_row.getId(), ConstraintSet.TOP, 10);
            }

            // Chain the elements of each row layout
            int indicator_block_id = indicator_layouts.get(i).getBlockId();
            // Within a row the cells form a horizontal chain from the row start to the indicator,
            // and the indicator runs from the last cell to the row end.
            for (int b=0; b<num_guess_blocks; b++) {
                // set the choices column width to the guess block width once it is laid out
                if (i==0 && b==0) {
                    // post runs after the next layout pass, when the first cell has a real width
                    // to read.
                    guesses_blocks.get(0).get(0).getBlockView().post(new Runnable() {
                        @Override
                        public void run() {
                            setChoicesSize();
                        }
                    });
                }

                // Cells are square and fill the row height; their width comes from the 1:1 ratio.
                int guess_block_id = guesses_blocks.get(i).get(b).getBlockId();
                cs.setDimensionRatio(guess_block_id, "1:1");
                cs.connect(guess_block_id, ConstraintSet.TOP, row_layout_id, ConstraintSet.TOP);
                cs.connect(guess_block_id, ConstraintSet.BOTTOM, row_layout_id, ConstraintSet.BOTTOM);
                if (b == 0) {
                    cs.connect(guess_block_id, ConstraintSet.START, row_layout_id, ConstraintSet.START);
                } else {
                    cs.connect(guess_block_id, ConstraintSet.START, guesses_blocks.get(i).get(b-1).getBlockId(), ConstraintSet.END);
                }
                // The last cell ends at the indicator's start rather than at the row end.
                if (b<num_guess_blocks-1) {
                    cs.connect(guess_block_id, ConstraintSet.END, guesses_blocks.get(i).get(b+1).getBlockId(), ConstraintSet.START);
                } else {
                    cs.connect(guess_block_id, ConstraintSet.END, indicator_block_id, ConstraintSet.START);
                }
                if (b == 0) cs_2.setHorizontalChainStyle(guess_block_id, ConstraintSet.CHAIN_SPREAD);
            }
            // The indicator fills the row height and the space between the last cell and the row
            // end.
            cs.connect(indicator_block_id, ConstraintSet.TOP, row_layout_id, ConstraintSet.TOP);
            cs.connect(indicator_block_id, ConstraintSet.BOTTOM, row_layout_id, ConstraintSet.BOTTOM);
            // Tied both ways to the last cell so the cell and the indicator link to each other as
            // a chain.
            cs.connect(indicator_block_id, ConstraintSet.START, guesses_blocks.get(i).get(num_guess_blocks-1).getBlockId(), ConstraintSet.END);
            cs.connect(indicator_block_id, ConstraintSet.END, row_layout_id, ConstraintSet.END);
            // Applied to this row only; the guesses column constraints in cs_2 are applied after
            // the loop.
            cs.applyTo(rows_layouts.get(i));
        }

        // The result row fills the space from the last row's bottom to the column bottom.
        cs_2.connect(result_row.getId(), ConstraintSet.TOP, rows_layouts.get(num_guesses-1).getId(), ConstraintSet.BOTTOM);
        cs_2.connect(result_row.getId(), ConstraintSet.BOTTOM, guesses_column.getId(), ConstraintSet.BOTTOM);
        cs_2.connect(result_row.getId(), ConstraintSet.START, guesses_column.getId(), ConstraintSet.START);
        cs_2.connect(result_row.getId(), ConstraintSet.END, guesses_column.getId(), ConstraintSet.END);
        // Applying cs_2 sets the position of every row and of the result row at once.
        cs_2.applyTo(guesses_column);

        // Create result separator and blocks
        cs = new ConstraintSet();
        // One dp converted to pixels and rounded to nearest, e.g. a density of 2.75 gives
        // (int)(2.75+0.5) = 3 px.
        float density = getContext().getResources().getDisplayMetrics().density;
        int separator_height = (int) ((1*density) + 0.5f);
        cs.constrainHeight(result_separator.getId(), separator_height);

        // The separator sits 5 px below the result row's top, and the result blocks start 5 px
        // below the separator.
        cs.connect(result_separator.getId(), ConstraintSet.TOP, result_row.getId(), ConstraintSet.TOP, 5);
        cs.connect(result_separator.getId(), ConstraintSet.BOTTOM, result_blocks.get(0).getBlockId(), ConstraintSet.TOP);
        cs.connect(result_separator.getId(), ConstraintSet.START, result_row.getId(), ConstraintSet.START);
        cs.connect(result_separator.getId(), ConstraintSet.END, result_row.getId(), ConstraintSet.END);
        // Result blocks are square, sit between the separator and the row bottom, and form one
        // spread horizontal chain across the row.
        for (int i=0; i<num_guess_blocks+1; i++) {
            int block_id = result_blocks.get(i).getBlockId();
            cs.setDimensionRatio(block_id, "1:1");
            cs.connect(block_id, ConstraintSet.TOP, result_separator.getId(), ConstraintSet.BOTTOM, 5);
            cs.connect(block_id, ConstraintSet.BOTTOM, result_row.getId(), ConstraintSet.BOTTOM);

            // The first block anchors to the row start and the last one, at index
            // num_guess_blocks, to the row end.
            if (i==0) cs.connect(block_id, ConstraintSet.START, result_row.getId(), ConstraintSet.START);
            else cs.connect(block_id, ConstraintSet.START, result_blocks.get(i-1).getBlockId(), ConstraintSet.END);

            // Each block's end links to the next block's start, which closes the chain in both
            // directions.
            if (i<num_guess_blocks) cs.connect(block_id, ConstraintSet.END, result_blocks.get(i+1).getBlockId(), ConstraintSet.START);
            else cs.connect(block_id, ConstraintSet.END, result_row.getId(), ConstraintSet.END);

            if (i == 0) cs.setHorizontalChainStyle(block_id, ConstraintSet.CHAIN_SPREAD);

        }
        // Built from an empty set, so only the separator and the result blocks get constraints.
        cs.applyTo(result_row);

        // If there are previous guesses in progress, restore them
        setInitialProgress();
        // Unlocked only after every restored row has been replayed.
        locked = false;

    }


    /**
     * Makes the choices column exactly as wide as one guess cell, so the square choice blocks
     * match the cells in size. It runs from a post after layout, since getWidth is 0 before then.
     */
    private void setChoicesSize() {
        int blockWidth = guesses_blocks.get(0).get(0).getBlockView().getWidth();
        ConstraintSet cs_set = new ConstraintSet();
        // Cloning keeps the outer layout's other constraints and changes only the column width.
        cs_set.clone(choices_column_outer);
        cs_set.constrainWidth(choices_column.getId(), blockWidth);
        cs_set.applyTo(choices_column_outer);
    }


    /**
     * Replays each restored row: it marks the row active, fills its cells and scores it through
     * analyseGuess(false), so the rows are not added to new_guesses again. analyseGuess also opens
     * the next row, so the first unplayed row ends up active. If a restored row solves the puzzle
     * or is the last row, the game ends from here as well.
     */
    private void setInitialProgress() {
        // With no stored attempts the top row is made active.
        if (game_progress.size() == 0) {
            setActiveRow(0);
        } else {
            for (int i = 0; i < game_progress.size(); i++) {
                // Sets active_guess_row, which analyseGuess reads to find the row to score.
                setActiveRow(i);
                ArrayList<Integer> row_vals = game_progress.get(i);
                for (int j = 0; j < row_vals.size(); j++) {
                    // Fills cells by index; a stored row longer than num_guess_blocks would
                    // overrun the row's cell list.
                    guesses_blocks.get(i).get(j).setImage(row_vals.get(j));
                }
                // A stored row with an empty cell is left unscored and active, and the next loop
                // pass then moves to the following row.
                analyseGuess(false);
            }
        }
    }


    /**
     * Records the row that accepts drops and clicks and switches its cells to the active
     * background; earlier rows keep the active background.
     */
    private void setActiveRow(int row_num) {
        active_guess_row = row_num;
        for (int i=0; i<num_guess_blocks; i++) {
            guesses_blocks.get(row_num).get(i).setActive();
        }
    }


    /**
     * Starts a drag only on ACTION_DOWN while unlocked. A choice block drags its own color; a
     * guess cell in any row drags the color it holds, so colors can be copied from earlier rows.
     * An empty cell gives 0, and the event is then left unhandled.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!locked) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Object o = v.getTag();
                if (o instanceof ChoiceTag) {
                    dragged_choice = ((ChoiceTag) o).getIdent();
                } else if (o instanceof GuessTag) {
                    // The tag's row and column locate the touched cell in guesses_blocks.
                    GuessTag tag = (GuessTag) o;
                    dragged_choice = guesses_blocks.get(tag.getRow()).get(tag.getCol()).getChoice();
                }
                if (dragged_choice != 0) {
                    // The shadow always shows the choice block of that color, even when the drag
                    // starts from a guess cell.
                    ImageView new_image = choices_blocks.get(dragged_choice - 1).getBlockView();
                    v.startDrag(ClipData.newPlainText("", ""),
                            new View.DragShadowBuilder(new_image), new_image, 0);
                    // Returning true consumes the touch once a drag has started.
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Returns true for every drag event so the cell keeps receiving them until the drop. On a drop
     * the cell takes dragged_choice, but only when it lies in the active row; drops on other rows
     * are ignored.
     */
    @Override
    public boolean onDrag(View v, DragEvent event) {
        if(event.getAction() == DragEvent.ACTION_DROP) {
            // Only guess cells have this listener, so the tag is always a GuessTag.
            GuessTag tag = (GuessTag) v.getTag();
            int row = tag.getRow();
            int col = tag.getCol();
            // Dropping on an already filled cell replaces its color.
            if (row == active_guess_row) {
                guesses_blocks.get(row).get(col).setImage(dragged_choice);
            }
        }
        return true;
    }


    /**
     * Only indicator clicks do anything, and only when the board is unlocked and the indicator
     * belongs to the active row.
     */
    @Override
    public void onClick(View v) {
        Object o = v.getTag();
        if(o instanceof IndicatorTag) {
            if (!locked) {
                int row = ((IndicatorTag) o).getRow();
                if (row == active_guess_row) analyseGuess(true);
            }
        }
    }


    /**
     * Scores the active row. sendChoice is true for a fresh submit and false when replaying
     * restored rows. The board stays locked until the next row is opened; an incomplete row
     * unlocks and returns without scoring, and a finished game stays locked.
     */
    private void analyseGuess(boolean sendChoice) {
        // Blocks touches and clicks while the row is scored and the game may end.
        locked = true;
        // Get choices from this guess
        ArrayList<GuessBlock> current_blocks = guesses_blocks.get(active_guess_row);
        // Holds the row's colors in column order, matching the positions in game_puzz.
        ArrayList<Integer> guess_colors = new ArrayList<Integer>();
        // Stops at the first empty cell (choice 0), since a row must be full to be scored.
        boolean complete_guess = true;
        // check to see if all spots were filled and add colors to an array list
        for (int i=0; i<current_blocks.size(); i++) {
            int choice = current_blocks.get(i).getChoice();
            if (choice == 0) {
                complete_guess = false;
                break;
            }
            guess_colors.add(choice);
        }
        // a new guess (sendChoice) is recorded so it can be sent to the server;
        // guesses restored from previous progress are not recorded again
        if (complete_guess) {
            // Only fresh submits are queued for sending; restored rows are already on the server.
            if (sendChoice) {
                new_guesses.add(guess_colors);
            }
        } else {
            // A row with an empty cell leaves the board as it was and the same row active.
            locked = false;
            return;
        }
        // Progress is set from the row being scored: scoring row 0 shows 1 of num_guesses.
        setProgress();
        // Analyze guess to get numbers of correct values and valid values compared to puzzle
        int num_valid = 0;
        // iterate through map to get unique values and their counts
        for (Map.Entry<Integer, Integer> entry : game_puzz_count.entrySet()) {
            // For each puzzle color, num_valid gains the smaller of its count in the guess and in
            // the puzzle, so repeated colors are not over-counted.
            int puzz_color = entry.getKey();
            int puzz_color_count = entry.getValue();
            // Example: puzzle [1,2,2,5] and guess [2,2,2,1] give color 1: min(1,1)=1, color 2:
            // min(3,2)=2, color 5: min(0,1)=0, so num_valid = 3.
            int guess_color_count = Collections.frequency(guess_colors, puzz_color);
            if (guess_color_count > puzz_color_count) guess_color_count = puzz_color_count;
            num_valid+=guess_color_count;
        }
        // Counts exact position matches; for the same example, positions 1 and 2 match, so
        // num_correct = 2. Exact matches are included in num_valid too.
        int num_correct = 0;
        for (int i=0; i<game_puzz.size(); i++) {
            // guess_colors and game_puzz both hold num_guess_blocks entries, so the indexes line
            // up.
            if (guess_colors.get(i) == game_puzz.get(i)) num_correct++;
        }
        // Set indicators
        indicator_layouts.get(active_guess_row).setIndicators(num_valid, num_correct);

        // If all guesses are correct or no rows are left, go to congrats screen
        if (num_correct == num_guess_blocks) {
            ((GamesActivity) getActivity()).startCongrats(0, null);
            // The congrats screen has already been started with level 0; sendGameDone's reply may
            // start it again with the prize level and subtitle.
            sendGameDone();
        } else if (active_guess_row < num_guesses-1) {
            // Opens the next row and unlocks; the scored row keeps its pegs.
            setActiveRow(active_guess_row+1);
            locked = false;
        } else {
            ((GamesActivity) getActivity()).startCongrats(0, null);
            // Reached when the last row is scored without a full match, so the game also ends.
            sendGameDone();
        }
    }


    /**
     * Reports the end of the game with the rows entered on this screen. It sets locked and nothing
     * here clears it, so the finished board takes no more input. The reply goes to
     * socketReplySendGameDone.
     */
    private void sendGameDone() {
        locked = true;
        JSONObject json_message = new JSONObject();
        try {
            json_message.put("action" , "game_done");
            json_message.put("play_type" , play_type);
            json_message.put("game_id" , String.valueOf(game_id));
            // Sent as the list's string form, e.g. "[[2, 2, 2, 1], [1, 2, 2, 5]]", whereas
            // exitGame sends a JSONArray string.
            json_message.put("attempts" , new_guesses.toString());
            ((GamesActivity) getActivity()).socketSendMessage(json_message, new GamesActivity.GamesCallbackInterface() {
                @Override
                public void MsgCallBack(JSONObject message) {
                    socketReplySendGameDone(message);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * On success with a "prize_level", it starts the congrats screen with a subtitle for that
     * level; any other reply pops this screen.
     */
    public void socketReplySendGameDone(JSONObject json_message) {
        // A reply that comes after the user left this screen is dropped.
        if (!isAdded()) return;
        try {
            if (json_message.getBoolean("res")) {
                if (json_message.has("prize_level")) {
                    // "attempts" and "num_games" must also be present, or getInt throws and the
                    // reply is only logged.
                    int prize_level = json_message.getInt("prize_level");
                    int attempts = json_message.getInt("attempts");
                    int num_games = json_message.getInt("num_games");
                    String congrats_subtitle;
                    // Level 5 uses the practice subtitle, which takes no attempt count.
                    if (prize_level==5) {
                        congrats_subtitle = getString(R.string.game_congrats_subtitle_practice);
                        ((GamesActivity) getActivity()).startCongrats(prize_level, congrats_subtitle);
                    }
                    else {
                        // the subtitle for each prize level is looked up by name and filled with the attempts
                        int string_id_default = getResources().getIdentifier("game_congrats_subtitle_attempts_" + String.valueOf(prize_level), "string", app.getPackageName());
                        // Formats the looked-up string with the attempt count as its argument.
                        congrats_subtitle = getString(string_id_default, attempts);
                        ((GamesActivity) getActivity()).startCongrats(prize_level, congrats_subtitle);
                    }
                }
                else {
                    ((GamesActivity) getActivity()).popBackStackImmediate();
                }
            }
            else {
                ((GamesActivity) getActivity()).popBackStackImmediate();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Animated progress needs API 24 (N); older versions set the value without animation.
     */
    private void setProgress() {
        // Progress equals the number of the row just scored, counting from 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            progress_bar_self.setProgress(active_guess_row+1, true);
        } else {
            progress_bar_self.setProgress(active_guess_row+1);
        }
    }


    /**
     * One draggable color swatch. Its ident is the color id stored in ChoiceTag and in cells, and
     * the block's list index is ident-1.
     */
    class ChoiceBlock {

        private int ident;
        private ConstraintLayout.LayoutParams lp;
        private ImageView image_view;

        ChoiceBlock(int ident) {
            this.ident = ident;
            lp = new ConstraintLayout.LayoutParams(0, 0);
            image_view = new ImageView(getActivity());
            // The drawable is found by name, so a resource game_logically_choice_<ident> must
            // exist for every ident up to num_choices.
            image_view.setBackgroundResource(getResources().getIdentifier("game_logically_choice_"+
                    String.valueOf(ident), "drawable", context.getPackageName()));
            image_view.setId(View.generateViewId());
        }

        public ImageView getBlockView() {
            return image_view;
        }

        public int getBlockId() {
            return image_view.getId();
        }

        public ConstraintLayout.LayoutParams getBlockLayoutParams() {
            return lp;
        }

    }


    /**
     * One cell of a guess row. The background shows the circle state (inactive or active) and the
     * image resource on top shows the chosen color, so both can show at once.
     */
    class GuessBlock {

        private int row;
        private int col;
        /**
         * 0 while the cell is empty; otherwise the 1-based color id last dropped or restored.
         */
        private int choice;
        private ConstraintLayout.LayoutParams lp;
        private ImageView image_view;

        /**
         * row and col are kept only in this object; handlers find the cell through its GuessTag.
         */
        GuessBlock(int row, int col) {
            this.row = row;
            this.col = col;
            lp = new ConstraintLayout.LayoutParams(0, 0);
            image_view = new ImageView(getContext());
            image_view.setBackgroundResource(R.drawable.game_logically_circle_inactive);
            image_view.setId(View.generateViewId());
            choice = 0;
        }

        public ImageView getBlockView() {
            return image_view;
        }

        public int getBlockId() {
            return image_view.getId();
        }

        public ConstraintLayout.LayoutParams getBlockLayoutParams() {
            return lp;
        }

        public void setActive() {
            image_view.setBackgroundResource(R.drawable.game_logically_circle_active);
        }

        /**
         * Draws the color from the same game_logically_choice_<ident> drawable as the choice
         * blocks and records ident for scoring.
         */
        public void setImage(int ident) {
            int new_drawable = getResources().getIdentifier("game_logically_choice_"+
                    String.valueOf(ident), "drawable", context.getPackageName());
            image_view.setImageResource(new_drawable);
            // The stored choice is what analyseGuess reads, not the image.
            choice = ident;
        }

        public int getChoice() {
            return choice;
        }

    }


    /**
     * A square view in the result row below the guesses; this class gives it an id and layout
     * params but no image.
     */
    class ResultBlock {

        private int ident;
        private ConstraintLayout.LayoutParams lp;
        private ImageView image_view;

        ResultBlock(int ident) {
            this.ident = ident;
            lp = new ConstraintLayout.LayoutParams(0, 0);
            image_view = new ImageView(getActivity());
            image_view.setId(View.generateViewId());
        }

        public ImageView getBlockView() {
            return image_view;
        }

        public int getBlockId() {
            return image_view.getId();
        }

        public ConstraintLayout.LayoutParams getBlockLayoutParams() {
            return lp;
        }

    }


    /**
     * One peg of a row indicator: status 0 is inactive, 1 a right color in the wrong place, 2 a
     * right color in the right place. Any other status leaves the background unchanged.
     */
    class IndicatorBlock {

        private int ident;
        private ConstraintLayout.LayoutParams lp;
        private View view;

        IndicatorBlock(int ident) {
            this.ident = ident;
            lp = new ConstraintLayout.LayoutParams(0, 0);
            view = new View(getContext());
            view.setBackgroundResource(R.drawable.game_logically_indicator_inactive);
            view.setId(View.generateViewId());
        }

        public View getBlockView() {
            return view;
        }

        public int getBlockId() {
            return view.getId();
        }

        public ConstraintLayout.LayoutParams getBlockLayoutParams() {
            return lp;
        }

        /**
         * Only the background changes, so a later call overwrites an earlier one.
         */
        public void setIndicator(int status) {
            if (status == 0) {
                view.setBackgroundResource(R.drawable.game_logically_indicator_inactive);
            }
            else if (status == 1) {
                view.setBackgroundResource(R.drawable.game_logically_indicator_valid);
            }
            else if (status == 2) {
                view.setBackgroundResource(R.drawable.game_logically_indicator_correct);
            }
        }

    }


    /**
     * The peg grid for one row, two columns wide: 4 pegs in 2 rows for difficulty 2, otherwise 6
     * pegs in 3 rows with the sixth left blank so 5 show, one per cell. It reads game_diff in its
     * constructor, so it must be built after the reply has set the difficulty.
     */
    class IndicatorLayout {

        /**
         * row is stored here, while clicks find the row through the IndicatorTag on the layout.
         */
        private int row, num_blocks;
        private ConstraintLayout.LayoutParams lp;
        private ConstraintSet cs;
        private ConstraintLayout indicator_layout;
        ArrayList<IndicatorBlock> indicator_blocks;

        IndicatorLayout(int row) {
            this.row = row;
            indicator_blocks = new ArrayList<IndicatorBlock>();
            indicator_layout = new ConstraintLayout(getContext());
            indicator_layout.setId(View.generateViewId());

            lp = new ConstraintLayout.LayoutParams(0, 0);
            cs = new ConstraintSet();

            // create the indicators
            num_blocks = (game_diff == 2)? 4 : 6;
            // Blocks must be added to the layout before the ConstraintSet refers to their ids.
            for (int i=0; i<num_blocks; i++) {
                IndicatorBlock indicator_block = new IndicatorBlock(i);
                indicator_blocks.add(indicator_block);
                indicator_layout.addView(indicator_block.getBlockView(), indicator_block.getBlockLayoutParams());
                // Clearing the background hides peg 6 while it still takes its place in the grid;
                // setIndicators never reaches it because at most 5 pegs are filled.
                if (i == 5) indicator_block.getBlockView().setBackgroundResource(0);
            }

            // create the contraints and chain them
            for (int i=0; i<num_blocks; i++) {
                // Pegs are placed in reading order: index i goes to grid row i/2, in the left
                // column for even i and the right column for odd i.
                int block_id = indicator_blocks.get(i).getBlockId();
                // blocks are square
                cs.setDimensionRatio(block_id, "1:1");

                // horizontal constraints
                if (i%2==0) {
                    // Even pegs chain from the layout start to their right-hand neighbor, which
                    // keeps each pair side by side.
                    cs.connect(block_id, ConstraintSet.START, indicator_layout.getId(), ConstraintSet.START);
                    cs.connect(block_id, ConstraintSet.END, indicator_blocks.get(i+1).getBlockId(), ConstraintSet.START);
                } else {
                    cs.connect(block_id, ConstraintSet.START, indicator_blocks.get(i-1).getBlockId(), ConstraintSet.END);
                    cs.connect(block_id, ConstraintSet.END, indicator_layout.getId(), ConstraintSet.END);
                }

                // vertical constraints
                if (i<=1) {
                    // Pegs 0 and 1 hang from the top with a 5 px margin and chain down to the peg
                    // two places later.
                    cs.connect(block_id, ConstraintSet.TOP, indicator_layout.getId(), ConstraintSet.TOP, 5);
                    cs.connect(block_id, ConstraintSet.BOTTOM, indicator_blocks.get(i+2).getBlockId(), ConstraintSet.TOP);
                } else {
                    // Every lower peg sits 5 px under the peg two places earlier in the same
                    // column.
                    cs.connect(block_id, ConstraintSet.TOP, indicator_blocks.get(i-2).getBlockId(), ConstraintSet.BOTTOM, 5);
                    // For difficulty 2, pegs 2 and 3 form the bottom row and tie to the layout
                    // bottom.
                    if (game_diff == 2) {
                        cs.connect(block_id, ConstraintSet.BOTTOM, indicator_layout.getId(), ConstraintSet.BOTTOM);
                    } else {
                        // check if special case where there is no item below last block
                        if (i <= 3) {
                            // Pegs 2 and 3 chain down to pegs 4 and 5.
                            cs.connect(block_id, ConstraintSet.BOTTOM, indicator_blocks.get(i+2).getBlockId(), ConstraintSet.TOP);
                        } else {
                            // Pegs 4 and 5 form the last row and tie to the layout bottom.
                            cs.connect(block_id, ConstraintSet.BOTTOM, indicator_layout.getId(), ConstraintSet.BOTTOM);
                        }
                    }
                }

            }
            // Built from an empty set, so only the pegs get constraints.
            cs.applyTo(indicator_layout);
        }

        public ConstraintLayout getBlockView() {
            return indicator_layout;
        }

        public int getBlockId() {
            return indicator_layout.getId();
        }

        public ConstraintLayout.LayoutParams getBlockLayoutParams() {
            return lp;
        }

        /**
         * Marks the first num_valid pegs as valid and then overwrites the first num_correct of
         * them as correct. With num_valid = 3 and num_correct = 2 the row shows two correct pegs,
         * one valid peg and the rest inactive, so peg order does not match cell positions.
         */
        public void setIndicators(int num_valid, int num_correct) {
            for (int i=0; i<num_valid; i++) {
                indicator_blocks.get(i).setIndicator(1);
            }
            // num_correct never exceeds num_valid, so each correct peg replaces a valid one.
            for (int i=0; i<num_correct; i++) {
                indicator_blocks.get(i).setIndicator(2);
            }
        }

    }


    /**
     * Set as the tag of each guess cell so the touch and drag handlers can find it in
     * guesses_blocks.
     */
    class GuessTag {

        private int row;
        private int col;

        GuessTag(int row, int col) {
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
     * Set as the tag of each indicator layout; onClick compares its row with active_guess_row.
     */
    class IndicatorTag {

        private int row;

        IndicatorTag(int row) {
            this.row = row;
        }

        public int getRow() {
            return row;
        }
    }

    /**
     * Set as the tag of each choice block; its ident is the 1-based color id the drag carries.
     */
    class ChoiceTag {

        private int ident;

        ChoiceTag(int ident) {
            this.ident = ident;
        }

        public int getIdent() {
            return ident;
        }
    }

}

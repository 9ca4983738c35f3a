/*
 * Runs a tile-matching puzzle screen: it asks the games activity's socket for the day's puzzle,
 * builds two equal square grids of four-edged tiles, fills the lower "random" grid with the puzzle
 * pieces and lets the player drag pieces into the empty "final" grid. Each DefaultTile owns its
 * view, a transparent overlay that carries a TileTag, and its list of four edge values, indexed
 * top, right, bottom, left. Touch on an overlay starts a drag, onDrag empties the source tile, and
 * dropTile decides where the values land. The fields dragged_tile and dragged_tile_values carry
 * one drag from onTouch through onDrag to dropTile; a null dragged_tile_values means the values
 * have been placed.
 */
package com.evlerel.system.evlerel;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to touch and drag events on every tile overlay in both grids; the click handler only
 * prints a message.
 */
public class GameEdgesFragment extends Fragment implements View.OnTouchListener, View.OnDragListener, View.OnClickListener {
    public static final String TAG = "GameEdgesFragment";
    /**
     * Sent as the "view" field of the set_view socket message.
     */
    public String view_name = "game_edges";

    private Activity activity;
    private Context context;
    private App app;

    private static final String ARG_PLAY_TYPE = "play_type";
    private static final String ARG_GAME_ID = "game_id";
    private int play_type;
    private int game_id;

    private ConstraintLayout screen_layout;

    private boolean locked;

    private TextView diff_val;

    /**
     * Maps an edge value (0 to 9) to the tint for that edge; setValues looks values up here, so a
     * value without a key cannot be shown.
     */
    private HashMap<Integer, String> edge_colors;
    /**
     * Text color for the digit drawn on an edge of that value: black for keys 3, 4, 6 and 9, white
     * for the rest.
     */
    private HashMap<Integer, String> number_colors;

    // progress bar
    private ConstraintLayout progress_layout_self;
    private ProgressBar progress_bar_self;
    private TextView progress_name_self;

    private ConstraintLayout progress_layout_other;
    private ProgressBar progress_bar_other;
    private TextView progress_name_other;

    // grid
    private ConstraintLayout game_grid;
    private ConstraintLayout final_grid;
    /**
     * Target board, indexed [row][col]; every tile starts with null values.
     */
    private ArrayList<ArrayList<DefaultTile>> final_tiles;
    private ConstraintLayout random_grid;
    /**
     * Piece tray, indexed [row][col]; startGame copies puzzle piece [row][col] into the tile at
     * the same position.
     */
    private ArrayList<ArrayList<DefaultTile>> random_tiles;

    // game data
    private ArrayList<ArrayList<ArrayList<Integer>>> game_puzz;

    // game tracking
    private int game_diff;

    /**
     * Set by startGame from game_diff; both grids always have this shape.
     */
    private int num_rows;
    private int num_cols;

    /**
     * Tile the current drag started from; set in onTouch and read by every onDrag call of that
     * drag.
     */
    private DefaultTile dragged_tile;
    /**
     * Values lifted from dragged_tile while it is dragged. dropTile or ACTION_DRAG_ENDED gives
     * them to exactly one tile and then sets this to null, so the second handler sees null and
     * does nothing.
     */
    private ArrayList<Integer> dragged_tile_values;

    /**
     * Puts both ids in the argument bundle, where onCreate reads them back, including when the
     * fragment is rebuilt by the framework.
     */
    public static GameEdgesFragment newInstance(int play_type, int game_id) {
        GameEdgesFragment fragment = new GameEdgesFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PLAY_TYPE, play_type);
        args.putInt(ARG_GAME_ID, game_id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = getActivity();
        this.context = getContext();
        // The application object must be an App; its games_user gives the player's nickname in
        // startGame.
        this.app = (App) activity.getApplication();
        // Without arguments, play_type and game_id keep their default of 0.
        if (getArguments() != null) {
            this.play_type = getArguments().getInt(ARG_PLAY_TYPE);
            this.game_id = getArguments().getInt(ARG_GAME_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only finds the views and resets state; no tiles exist until the puzzle reply arrives and
        // startGame runs.
        View view = inflater.inflate(R.layout.fragment_game_edges, container, false);
        this.screen_layout = (ConstraintLayout) view.findViewById(R.id.layout);
        this.diff_val = (TextView) view.findViewById(R.id.diff_val);
        this.progress_layout_self = (ConstraintLayout) view.findViewById(R.id.game_progress_layout_self);
        this.progress_bar_self = (ProgressBar) view.findViewById(R.id.game_progress_bar_self);
        this.progress_name_self = (TextView) view.findViewById(R.id.game_progress_name_self);
        this.progress_layout_other = (ConstraintLayout) view.findViewById(R.id.game_progress_layout_other);
        this.progress_bar_other = (ProgressBar) view.findViewById(R.id.game_progress_bar_other);
        this.progress_name_other = (TextView) view.findViewById(R.id.game_progress_name_other);
        this.game_grid = (ConstraintLayout) view.findViewById(R.id.game_grid);
        this.final_grid = (ConstraintLayout) view.findViewById(R.id.final_grid);
        this.random_grid = (ConstraintLayout) view.findViewById(R.id.random_grid);

        this.edge_colors = new HashMap<Integer, String>();
        this.edge_colors.put(0, "#2c2f33"); //ghost/nil/zero
        this.edge_colors.put(1, "#cc0000"); //red
        this.edge_colors.put(2, "#ffa700"); //orange
        this.edge_colors.put(3, "#ffe700"); //yellow
        this.edge_colors.put(4, "#27a411"); //green
        this.edge_colors.put(5, "#a37d50"); //brown
        this.edge_colors.put(6, "#71a4f3"); //lt blue
        this.edge_colors.put(7, "#163bae"); //dk blue
        this.edge_colors.put(8, "#a40ca8"); //purple
        this.edge_colors.put(9, "#ffffff"); //white

        this.number_colors = new HashMap<Integer, String>();
        this.number_colors.put(0, "#ffffff"); //ghost/nil/zero
        this.number_colors.put(1, "#ffffff"); //red
        this.number_colors.put(2, "#ffffff"); //orange
        this.number_colors.put(3, "#000000"); //yellow
        this.number_colors.put(4, "#000000"); //green
        this.number_colors.put(5, "#ffffff"); //brown
        this.number_colors.put(6, "#000000"); //lt blue
        this.number_colors.put(7, "#ffffff"); //dk blue
        this.number_colors.put(8, "#ffffff"); //purple
        this.number_colors.put(9, "#000000"); //white

        // Fresh lists on each new view, so a rebuilt view has an empty game_puzz and the next
        // reply builds a board for it.
        this.game_puzz = new ArrayList<ArrayList<ArrayList<Integer>>>();
        this.final_tiles = new ArrayList<ArrayList<DefaultTile>>();
        this.random_tiles = new ArrayList<ArrayList<DefaultTile>>();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The game is requested on every resume, not once at creation. Only the first reply
        // builds the board; a later one is dropped, so the placed tiles stay.
        getDailyGame();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void getDailyGame() {
        this.locked = true;

        // set_view message naming this view, the play type and the game; the reply is handled by
        // socketReplyGetDailyGame.
        JSONObject data = new JSONObject();
        try {
            data.put("action", "set_view");
            data.put("view", view_name);
            data.put("play_type", play_type);
            // The game id goes out as a string, while play_type goes out as a number.
            data.put("game_id", String.valueOf(game_id));
            ((GamesActivity) getActivity()).socketSendMessage(data, new GamesActivity.GamesCallbackInterface() {
                @Override
                public void MsgCallBack(JSONObject data) {
                    // The activity calls back with the server reply.
                    socketReplyGetDailyGame(data);
                }
            });
        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    public void socketReplyGetDailyGame(JSONObject data) {
        // A reply that comes after the user left this screen is dropped.
        if (!isAdded()) return;
        try {
            // A false "res" closes this screen by popping the activity's back stack.
            boolean res = data.getBoolean("res");
            if (!res) {
                ((GamesActivity) getActivity()).popBackStackImmediate();
            } else if (this.game_puzz.isEmpty()) {
                // Expected reply shape: game.dg_data holds "diff" and "puzz". A missing key throws
                // JSONException, which is printed, and no board is built.
                JSONObject game = data.getJSONObject("game");
                JSONObject dg_data = game.getJSONObject("dg_data");
                this.game_diff = dg_data.getInt("diff");

                // Three levels of arrays; for example [[[1,2,3,4],[3,5,6,2]]] is one row of two
                // pieces, the first with top 1, right 2, bottom 3, left 4.
                JSONArray puzz = dg_data.getJSONArray("puzz");
                data.getJSONObject("user_game");

                // set puzz
                for (int a=0; a<puzz.length(); a++) {
                    // One grid row of pieces; each inner JSON array becomes one piece's list of
                    // edge values.
                    ArrayList<ArrayList<Integer>> puzz_grid = new ArrayList<ArrayList<Integer>>();
                    JSONArray json_row = puzz.getJSONArray(a);
                    System.out.println(json_row);
                    for (int b=0; b<json_row.length(); b++) {
                        ArrayList<Integer> puzz_row = new ArrayList<Integer>();
                        JSONArray json_col = json_row.getJSONArray(b);
                        System.out.println(json_col);
                        for (int c=0; c<json_col.length(); c++) {
                            // getInt throws if an entry is not a number, leaving game_puzz partly
                            // filled.
                            puzz_row.add(json_col.getInt(c));
                        }
                        puzz_grid.add(puzz_row);
                    }
                    this.game_puzz.add(puzz_grid);
                    System.out.println(this.game_puzz);
                }
                // Runs only after the whole puzzle is parsed, because startGame reads game_puzz by
                // row and column.
                startGame();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void startGame() {
        // Difficulty 1, 2 and 3 give 3x3, 4x4 and 5x5 grids. Any other value leaves num_rows and
        // num_cols as they were, which is 0 on a new fragment, so no tiles are made.
        if (this.game_diff == 1) {
            this.num_rows = 3;
            this.num_cols = 3;
        } else if (this.game_diff == 2) {
            this.num_rows = 4;
            this.num_cols = 4;
        } else if (this.game_diff == 3) {
            this.num_rows = 5;
            this.num_cols = 5;
        }

        // Shows the player's nickname above their progress bar.
        this.progress_name_self.setText(this.app.games_user.getProfileByKey("u_nick"));

        ConstraintSet final_cs = new ConstraintSet();
        ConstraintSet random_cs = new ConstraintSet();

        // create tiles
        for (int a=0; a<this.num_rows; a++) {
            // Both grids get tiles with no values; a tile is only filled later by setValues.
            ArrayList<DefaultTile> final_row = new ArrayList<DefaultTile>();
            ArrayList<DefaultTile> random_row = new ArrayList<DefaultTile>();
            for (int b=0; b<this.num_cols; b++) {
                DefaultTile final_tile = new DefaultTile("final", a, b, null);
                final_row.add(final_tile);
                this.final_grid.addView(final_tile.getView(), final_tile.getViewLayoutParams());
                // Listeners go on the overlay, not the tile layout, because the overlay lies over
                // the edge views and receives the touches; its TileTag tells the handlers which
                // tile was hit.
                final_tile.getOverlay().setOnTouchListener(this);
                final_tile.getOverlay().setOnDragListener(this);

                DefaultTile random_tile = new DefaultTile("random", a, b, null);
                random_row.add(random_tile);
                this.random_grid.addView(random_tile.getView(), random_tile.getViewLayoutParams());
                random_tile.getOverlay().setOnTouchListener(this);
                random_tile.getOverlay().setOnDragListener(this);
            }
            this.final_tiles.add(final_row);
            this.random_tiles.add(random_row);
        }

        // add tile constraints
        for (int a=0; a<this.num_rows; a++) {
            for (int b=0; b<this.num_cols; b++) {
                // All tiles must exist before any constraint is set, since each tile is tied to
                // the ids of its neighbours.
                int final_tile_id = this.final_tiles.get(a).get(b).getViewId();
                int random_tile_id = this.random_tiles.get(a).get(b).getViewId();

                // Keeps every tile square; its size comes from the chains below because its layout
                // params are 0 by 0.
                final_cs.setDimensionRatio(final_tile_id,"1:1");
                random_cs.setDimensionRatio(random_tile_id,"1:1");

                // top
                if (a == 0) {
                    // A tile in the first row is tied to the top of its grid, with a 1 pixel
                    // margin.
                    final_cs.connect(final_tile_id, ConstraintSet.TOP, this.final_grid.getId(), ConstraintSet.TOP, 1);
                    random_cs.connect(random_tile_id, ConstraintSet.TOP, this.random_grid.getId(), ConstraintSet.TOP, 1);
                } else {
                    // Other rows hang under the tile above, so each column forms a vertical chain
                    // with a 1 pixel gap.
                    final_cs.connect(final_tile_id,ConstraintSet.TOP, this.final_tiles.get(a-1).get(b).getViewId(), ConstraintSet.BOTTOM, 1);
                    random_cs.connect(random_tile_id,ConstraintSet.TOP, this.random_tiles.get(a-1).get(b).getViewId(), ConstraintSet.BOTTOM, 1);
                }

                // left
                if (b == 0) {
                    final_cs.connect(final_tile_id,ConstraintSet.LEFT, this.final_grid.getId(), ConstraintSet.LEFT, 1);
                    random_cs.connect(random_tile_id,ConstraintSet.LEFT, this.random_grid.getId(), ConstraintSet.LEFT, 1);
                } else {
                    final_cs.connect(final_tile_id,ConstraintSet.LEFT, this.final_tiles.get(a).get(b-1).getViewId(), ConstraintSet.RIGHT, 1);
                    random_cs.connect(random_tile_id,ConstraintSet.LEFT, this.random_tiles.get(a).get(b-1).getViewId(), ConstraintSet.RIGHT, 1);
                }

                // bottom
                if (a < this.num_rows-1) {
                    // Tying the bottom to the next tile's top closes the two-way link a chain
                    // needs; the last row ties to the grid's bottom instead.
                    final_cs.connect(final_tile_id,ConstraintSet.BOTTOM, this.final_tiles.get(a+1).get(b).getViewId(), ConstraintSet.TOP, 1);
                    random_cs.connect(random_tile_id,ConstraintSet.BOTTOM, this.random_tiles.get(a+1).get(b).getViewId(), ConstraintSet.TOP, 1);
                } else {
                    final_cs.connect(final_tile_id,ConstraintSet.BOTTOM, this.final_grid.getId(), ConstraintSet.BOTTOM, 1);
                    random_cs.connect(random_tile_id,ConstraintSet.BOTTOM, this.random_grid.getId(), ConstraintSet.BOTTOM, 1);
                }

                // right
                if (b < this.num_cols-1) {
                    // Same chain across the row: each tile ties its right side to its right
                    // neighbour and the last tile to the grid's right edge.
                    final_cs.connect(final_tile_id,ConstraintSet.RIGHT, this.final_tiles.get(a).get(b+1).getViewId(), ConstraintSet.LEFT, 1);
                    random_cs.connect(random_tile_id,ConstraintSet.RIGHT, this.random_tiles.get(a).get(b+1).getViewId(), ConstraintSet.LEFT, 1);
                } else {
                    final_cs.connect(final_tile_id,ConstraintSet.RIGHT, this.final_grid.getId(), ConstraintSet.RIGHT, 1);
                    random_cs.connect(random_tile_id,ConstraintSet.RIGHT, this.random_grid.getId(), ConstraintSet.RIGHT, 1);
                }
            }
        }
        // One ConstraintSet per grid holds all the tile links and is applied once after the loops.
        final_cs.applyTo(this.final_grid);
        random_cs.applyTo(this.random_grid);

        // populate random tiles
        for (int a=0; a<this.num_rows; a++){
            for (int b=0; b<this.num_cols; b++) {
                // game_puzz needs at least num_rows rows of num_cols pieces, each with four values
                // from 0 to 9; for difficulty 2, piece [1][2] lands in the tray tile at row 1, col
                // 2.
                this.random_tiles.get(a).get(b).setValues(this.game_puzz.get(a).get(b));
            }
        }
    }

    /**
     * Stored as the overlay's tag so a touched or dropped-on view can be mapped back to its tile
     * and grid.
     */
    class TileTag {
        private String tile_type;
        private int row;
        private int col;
        TileTag(String tile_type, int row, int col) {
            this.tile_type = tile_type;
            this.row = row;
            this.col = col;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Only ACTION_DOWN is handled; a drag starts at once on touch, with no long press.
        int action = motionEvent.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            Object temp_tag = view.getTag();
            if (temp_tag instanceof TileTag) {
                TileTag tag = (TileTag) temp_tag;
                if (tag.tile_type == "random") {
                    this.dragged_tile = this.random_tiles.get(tag.row).get(tag.col);
                } else {
                    this.dragged_tile = this.final_tiles.get(tag.row).get(tag.col);
                }

                // Empty tiles cannot be dragged; dragged_tile is cleared and the touch is not
                // consumed.
                if (this.dragged_tile.getValues() != null) {
                    this.dragged_tile_values = this.dragged_tile.getValues();
                    ConstraintLayout layout = this.dragged_tile.getView();
                    // The tile's whole layout becomes the drag shadow and the local state; the
                    // clip data is empty because the values travel in dragged_tile_values.
                    view.startDrag(ClipData.newPlainText("", ""), new View.DragShadowBuilder(layout), layout, 0);
                    // Consuming the down event keeps this gesture with the overlay while the drag
                    // runs.
                    return true;
                } else {
                    this.dragged_tile = null;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onDrag(View view, DragEvent dragEvent) {
        // Every overlay in both grids gets these events for each drag, so each case must hold up
        // when it runs once per overlay.
        int action = dragEvent.getAction();

        switch (action) {

            case DragEvent.ACTION_DRAG_STARTED:
                // Runs once for each overlay; setting the source to null again changes nothing.
                // The source shows as empty during the drag, so it can be dropped back onto
                // itself.
                dragged_tile.setValues(null);
                break;

            case DragEvent.ACTION_DROP:
                // Only the overlay under the finger gets ACTION_DROP; its tag picks the target
                // tile.
                Object temp_tag = view.getTag();
                if (temp_tag instanceof TileTag) {
                    TileTag tag = (TileTag) temp_tag;
                    DefaultTile target_tile;
                    if (tag.tile_type == "random") {
                        target_tile = this.random_tiles.get(tag.row).get(tag.col);
                    } else {
                        target_tile = this.final_tiles.get(tag.row).get(tag.col);
                    }
                    dropTile(target_tile);
                }
                break;

            case DragEvent.ACTION_DRAG_ENDED:
                // Reached once per overlay when the drag ends. If no drop placed the values, for
                // example when released outside the grids, the first call returns them to the
                // source and clears the field so later calls skip.
                if (this.dragged_tile_values != null) {
                    this.dragged_tile.setValues(this.dragged_tile_values);
                    this.dragged_tile_values = null;
                }
                break;
        }
        // Returning true to ACTION_DRAG_STARTED is what keeps the drop and end events coming to
        // these overlays.
        return true;
    }

    /**
     * Decides where the lifted values go: the target if the move is allowed, otherwise back to
     * dragged_tile. Both paths set dragged_tile_values to null, so ACTION_DRAG_ENDED does not
     * restore a second time.
     */
    private void dropTile(DefaultTile target_tile) {
        System.out.println("in drop tile");

        if (target_tile.tile_type == "random") {
            System.out.println("the type is random");
            System.out.println(this.dragged_tile_values);
            // The tray takes a piece on any empty slot with no edge checks; the slot it came from
            // counts as empty, since it was cleared at drag start.
            if (target_tile.getValues() == null) {
                System.out.println("dropping in empty");
                target_tile.setValues(this.dragged_tile_values);
                this.dragged_tile_values = null;
            } else {
                // An occupied tray slot refuses the piece, and it goes back where it came from.
                dragged_tile.setValues(this.dragged_tile_values);
                this.dragged_tile_values = null;
            }
        } else if (target_tile.tile_type == "final") {
            System.out.println("the type is final");
            boolean can_drop = false;
            ArrayList<Integer> target_values = target_tile.getValues();
            // An occupied board slot keeps can_drop false, so the piece goes back.
            if (target_values == null) {
                can_drop = true;
                // each edge must match the facing edge of any placed neighbour
                for (int a=0; a<4; a++) {
                    // Side 0 is the top: the tile above, if there is one and it is filled, must
                    // have bottom value (index 2) equal to the dragged top (index 0). If the tile
                    // above is [5,1,3,2], the dragged piece needs 3 at index 0.
                    if (a == 0) {
                        if (target_tile.row != 0) {
                            DefaultTile compare_tile = this.final_tiles.get(target_tile.row - 1).get(target_tile.col);
                            if (compare_tile.getValues() != null) {
                                if (!compare_tile.getValues().get(2).equals(this.dragged_tile_values.get(0))) {
                                    can_drop = false;
                                    break;
                                }
                            }
                        }
                    } else if (a == 1) {
                        // Side 1 is the right: the filled tile to the right must have left value
                        // (index 3) equal to the dragged right (index 1).
                        if (target_tile.col != this.num_cols - 1) {
                            DefaultTile compare_tile = this.final_tiles.get(target_tile.row).get(target_tile.col + 1);
                            if (compare_tile.getValues() != null) {
                                if (!compare_tile.getValues().get(3).equals(this.dragged_tile_values.get(1))) {
                                    can_drop = false;
                                    break;
                                }
                            }
                        }
                    } else if (a == 2) {
                        // Side 2 is the bottom: the filled tile below must have top value (index
                        // 0) equal to the dragged bottom (index 2).
                        if (target_tile.row != this.num_rows - 1) {
                            DefaultTile compare_tile = this.final_tiles.get(target_tile.row + 1).get(target_tile.col);
                            if (compare_tile.getValues() != null) {
                                if (!compare_tile.getValues().get(0).equals(this.dragged_tile_values.get(2))) {
                                    can_drop = false;
                                    break;
                                }
                            }
                        }
                    } else if (a == 3) {
                        // Side 3 is the left: the filled tile to the left must have right value
                        // (index 1) equal to the dragged left (index 3). Sides on the grid border
                        // or next to empty tiles are not checked, so a first piece fits anywhere.
                        if (target_tile.col != 0) {
                            DefaultTile compare_tile = this.final_tiles.get(target_tile.row).get(target_tile.col - 1);
                            if (compare_tile.getValues() != null) {
                                if (!compare_tile.getValues().get(1).equals(this.dragged_tile_values.get(3))) {
                                    can_drop = false;
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            if (can_drop) {
                // The target now holds the same list object that was taken from the source.
                target_tile.setValues(this.dragged_tile_values);
                this.dragged_tile_values = null;
            } else {
                System.out.println("cant drop");
                // On a failed match the piece returns to its source, which may be a tray slot or a
                // board slot.
                dragged_tile.setValues(this.dragged_tile_values);
                this.dragged_tile_values = null;
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Only prints a message; no view in this fragment registers this listener.
        System.out.println("clicked");
    }

    /**
     * A square tile drawn as four edge images, each with a centered number, plus a full-size
     * overlay on top. Its row, col and tile_type are read directly by dropTile.
     */
    class DefaultTile {
        private String tile_type;
        private int row;
        private int col;
        private ConstraintLayout layout;
        private int layout_id;
        private ConstraintLayout.LayoutParams layout_lp;
        private ArrayList<ImageView> edge_images;
        private ArrayList<ConstraintLayout.LayoutParams> edges_img_lp;
        private ArrayList<TextView> edge_texts;
        private ArrayList<ConstraintLayout.LayoutParams> edges_txt_lp;
        private ArrayList<Integer> values;
        private View overlay;
        /**
         * Read from the fragment's resources when the tile is built, so tiles can only be made
         * while the fragment is attached.
         */
        private int inactive_edge_color = getResources().getColor(R.color.game_edges_default_edge_background);
        private ConstraintSet cs;

        DefaultTile(String tile_type, int row, int col, ArrayList<Integer> values) {
            this.tile_type = tile_type;
            this.row = row;
            this.col = col;

            this.layout = new ConstraintLayout(getContext());
            this.layout.setBackgroundColor(this.inactive_edge_color);
            // Zero sizes mean match-constraint in ConstraintLayout; the grid's chains and 1:1
            // ratio set the real size.
            this.layout_lp = new ConstraintLayout.LayoutParams(0,0);
            this.layout_id = View.generateViewId();
            this.layout.setId(this.layout_id);

            this.cs = new ConstraintSet();

            this.edge_images = new ArrayList<ImageView>();
            this.edges_img_lp = new ArrayList<ConstraintLayout.LayoutParams>();
            this.edge_texts = new ArrayList<TextView>();
            this.edges_txt_lp = new ArrayList<ConstraintLayout.LayoutParams>();

            this.overlay = new View(getContext());
            this.overlay.setId(View.generateViewId());
            // Records the grid name and cell on the overlay, the view the touch and drag handlers
            // receive.
            this.overlay.setTag(new TileTag(this.tile_type, this.row, this.col));

            // Index a builds the view for side a, in the same top, right, bottom, left order as
            // the values.
            for (int a=0; a<4; a++) {
                ImageView edge_image = new ImageView(getContext());
                edge_image.setId(View.generateViewId());
                // Each side loads the drawable named "game_edges_edge_" plus its index, from 0 to
                // 3.
                edge_image.setImageResource(getResources().getIdentifier("game_edges_edge_" + String.valueOf(a), "drawable", context.getPackageName()));
                this.edge_images.add(edge_image);
                // Zero sizes here also leave each edge's size to the constraints set below.
                this.edges_img_lp.add(new ConstraintLayout.LayoutParams(0,0));
                this.layout.addView(edge_image, this.edges_img_lp.get(a));

                TextView edge_text = new TextView(getContext());
                edge_text.setId(View.generateViewId());
                // Each digit is centered in the area its edge covers.
                edge_text.setGravity(Gravity.CENTER);
                edge_text.setTypeface(null, Typeface.BOLD);
                this.edge_texts.add(edge_text);
                this.edges_txt_lp.add(new ConstraintLayout.LayoutParams(0,0));
                this.layout.addView(edge_text, this.edges_txt_lp.get(a));
            }

            // Added after the edges so it is drawn above them and gets the touches first.
            this.layout.addView(this.overlay);

            // Only sets tints and text, so it can run before the constraints are applied.
            setValues(values);

            // Splits the tile: sides 0 and 2 each take the full width and half the height, stacked
            // top over bottom, and sides 1 and 3 each take the full height and half the width,
            // with 3 on the left. The numbers follow the same layout, so each digit sits in the
            // half of its side.
            for (int a=0; a<4; a++) {
                // top
                if (a == 2) {
                    // The bottom side starts under the top side with a 1 pixel gap.
                    this.cs.connect(this.edge_images.get(a).getId(), ConstraintSet.TOP, this.edge_images.get(0).getId(), ConstraintSet.BOTTOM, 1);
                    this.cs.connect(this.edge_texts.get(a).getId(), ConstraintSet.TOP, this.edge_texts.get(0).getId(), ConstraintSet.BOTTOM, 1);
                } else {
                    this.cs.connect(this.edge_images.get(a).getId(), ConstraintSet.TOP, this.layout_id, ConstraintSet.TOP);
                    this.cs.connect(this.edge_texts.get(a).getId(), ConstraintSet.TOP, this.layout_id, ConstraintSet.TOP);
                }

                // bottom
                if (a == 0) {
                    // The top side ends above the bottom side, so the two share the height.
                    this.cs.connect(this.edge_images.get(a).getId(), ConstraintSet.BOTTOM, this.edge_images.get(2).getId(), ConstraintSet.TOP, 1);
                    this.cs.connect(this.edge_texts.get(a).getId(), ConstraintSet.BOTTOM, this.edge_texts.get(2).getId(), ConstraintSet.TOP, 1);
                } else {
                    this.cs.connect(this.edge_images.get(a).getId(), ConstraintSet.BOTTOM, this.layout_id, ConstraintSet.BOTTOM);
                    this.cs.connect(this.edge_texts.get(a).getId(), ConstraintSet.BOTTOM, this.layout_id, ConstraintSet.BOTTOM);
                }

                // left
                if (a == 1) {
                    // The right side starts after the left side, so the two share the width.
                    this.cs.connect(this.edge_images.get(a).getId(), ConstraintSet.LEFT, this.edge_images.get(3).getId(), ConstraintSet.RIGHT, 1);
                    this.cs.connect(this.edge_texts.get(a).getId(), ConstraintSet.LEFT, this.edge_texts.get(3).getId(), ConstraintSet.RIGHT, 1);
                } else {
                    this.cs.connect(this.edge_images.get(a).getId(), ConstraintSet.LEFT, this.layout_id, ConstraintSet.LEFT);
                    this.cs.connect(this.edge_texts.get(a).getId(), ConstraintSet.LEFT, this.layout_id, ConstraintSet.LEFT);
                }

                // right
                if (a == 3) {
                    // The left side ends before the right side.
                    this.cs.connect(this.edge_images.get(a).getId(), ConstraintSet.RIGHT, this.edge_images.get(1).getId(), ConstraintSet.LEFT, 1);
                    this.cs.connect(this.edge_texts.get(a).getId(), ConstraintSet.RIGHT, this.edge_texts.get(1).getId(), ConstraintSet.LEFT, 1);
                } else {
                    this.cs.connect(this.edge_images.get(a).getId(), ConstraintSet.RIGHT, this.layout_id, ConstraintSet.RIGHT);
                    this.cs.connect(this.edge_texts.get(a).getId(), ConstraintSet.RIGHT, this.layout_id, ConstraintSet.RIGHT);
                }
            }

            // The overlay is pinned to all four sides of the tile, so touches anywhere on it reach
            // the listeners.
            this.cs.connect(this.overlay.getId(), ConstraintSet.TOP, this.layout_id, ConstraintSet.TOP);
            this.cs.connect(this.overlay.getId(), ConstraintSet.BOTTOM, this.layout_id, ConstraintSet.BOTTOM);
            this.cs.connect(this.overlay.getId(), ConstraintSet.LEFT, this.layout_id, ConstraintSet.LEFT);
            this.cs.connect(this.overlay.getId(), ConstraintSet.RIGHT, this.layout_id, ConstraintSet.RIGHT);

            // This ConstraintSet holds only connections and is applied to this tile's layout
            // alone.
            this.cs.applyTo(this.layout);
        }

        /**
         * Returns the stored list itself; null marks an empty tile.
         */
        public ArrayList<Integer> getValues() {
            return this.values;
        }

        /**
         * Stores the list without copying it and repaints all four sides; null paints every side
         * in the inactive color and clears the digits.
         */
        public void setValues(ArrayList<Integer> values) {
            this.values = values;
            if (values == null) {
                for (int a = 0; a < 4; a++) {
                    this.edge_images.get(a).setColorFilter(this.inactive_edge_color);
                    this.edge_texts.get(a).setText(null);
                }
            } else {
                for (int a = 0; a < 4; a++) {
                    // Each value must be a key of edge_colors and number_colors (0 to 9) and the
                    // list needs at least four entries. For example, 3 gives a yellow side with a
                    // black "3".
                    int a_val = this.values.get(a);
                    this.edge_images.get(a).setColorFilter(Color.parseColor(edge_colors.get(a_val)));
                    this.edge_texts.get(a).setText(String.valueOf(a_val));
                    this.edge_texts.get(a).setTextColor(Color.parseColor(number_colors.get(a_val)));
                }
            }
        }

        /**
         * Id of the tile's root layout, used by startGame to chain tiles together.
         */
        public int getViewId() {
            return this.layout.getId();
        }

        public ConstraintLayout getView() {
            return this.layout;
        }

        public ConstraintLayout.LayoutParams getViewLayoutParams() {
            return this.layout_lp;
        }

        public View getOverlay() {
            return this.overlay;
        }
    }
}

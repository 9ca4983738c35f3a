package com.evlerel.system.evlerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;

/**
 * The four games, opened from the games main list and played against the games stand-in. A phone's
 * screen: on the host's small default one the logically rows get no height, so nothing can be dragged.
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GamesPlayTest extends AppTestBase {

    private ActivityController<GamesActivity> games_controller;
    private GamesActivity games_activity;

    // ---- Slide

    @Test
    public void slideMovesTilesIntoTheGapCountsMovesAndSolvingSendsGameDone() throws Exception {
        // puzz lists the board row by row, and 0 is the gap, here at index 12 (row four, column
        // one). The unquoted keys are accepted by org.json.
        JSONObject daily = seedDaily(1, "{diff:1, puzz:[1,2,3,4, 5,6,7,8, 9,10,11,12, 0,13,14,15]}");
        GameSlideFragment slide = openDaily(1, GameSlideFragment.class, R.id.game_grid);
        ViewGroup grid = slide.getView().findViewById(R.id.game_grid);
        TextView moves = slide.getView().findViewById(R.id.moves_val);
        // The board is 4 by 4.
        assertEquals(16, grid.getChildCount());

        tap(grid.getChildAt(1));                  // 2 is in neither the gap's row nor its column
        assertBoard(grid, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 0, 13, 14, 15);
        tap(grid.getChildAt(14));                 // 13 and 14 slide left
        assertBoard(grid, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 0, 15);
        // Moves count tiles, not taps. The tap at index 14 moved two tiles, and the refused tap at
        // index 1 counted none.
        assertEquals("Moves: 2", moves.getText().toString());
        tap(grid.getChildAt(6));                  // 11 and 7 slide down
        assertBoard(grid, 1, 2, 3, 4, 5, 6, 0, 8, 9, 10, 7, 12, 13, 14, 11, 15);
        tap(grid.getChildAt(14));                 // and back up
        // Two tiles per tap over three taps: 2 + 2 + 2.
        assertEquals("Moves: 6", moves.getText().toString());
        // No game_done is sent before the board is solved.
        assertNull(games.last("game_done", null));

        tap(grid.getChildAt(15));                 // 15 slides left: solved
        assertBoard(grid, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 0);
        assertEquals("Moves: 7", moves.getText().toString());
        waitFor(() -> games.last("game_done", null) != null);
        JSONObject done = games.last("game_done", null);
        assertEquals(1, done.getInt("play_type"));
        // game_id is the daily game's dg_id, sent as a string.
        assertEquals(String.valueOf(daily.getInt("dg_id")), done.getString("game_id"));
        assertEquals(7, done.getInt("moves"));
        TextView subtitle = games_activity.findViewById(R.id.congrats_subtitle);
        waitFor(() -> subtitle.getText().toString().equals("You placed 1 of 1"));
        assertEquals(View.VISIBLE, games_activity.findViewById(R.id.congrats_layout).getVisibility());

        tap(grid.getChildAt(14));                 // the solved board is locked
        assertEquals("Moves: 7", moves.getText().toString());
    }

    @Test
    public void slideContinuesASavedGameAndCountsOnlyTilesInPlaceTowardTheWin() throws Exception {
        JSONObject daily = seedDaily(1, "{diff:1, puzz:[1,2,3,4, 5,6,7,8, 9,10,11,12, 0,13,14,15]}");
        JSONObject user_game = games.userGame(1, daily.getInt("dg_id"));
        // The saved game overrides the daily's puzz: its board and mv are what the screen opens
        // with.
        user_game.put("mv", 10).put("puzz", new JSONArray("[2,1,3,4, 5,6,7,8, 9,10,11,12, 13,14,0,15]"));
        GameSlideFragment slide = openDaily(1, GameSlideFragment.class, R.id.game_grid);
        ViewGroup grid = slide.getView().findViewById(R.id.game_grid);
        TextView moves = slide.getView().findViewById(R.id.moves_val);
        ProgressBar progress = slide.getView().findViewById(R.id.progress_bar_self);

        assertBoard(grid, 2, 1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 0, 15);
        // The move count continues from the saved mv of 10.
        assertEquals("Moves: 10", moves.getText().toString());
        assertEquals(16, progress.getMax());
        assertEquals(13, progress.getProgress());   // 1 and 2 swapped, 15 off its cell; the last cell counts
        tap(grid.getChildAt(15));                   // every other tile in place, but 1 and 2 swapped
        assertEquals("Moves: 11", moves.getText().toString());
        assertEquals(14, progress.getProgress());
        assertNull(games.last("game_done", null));

        // Leaving sends the board and this session's moves, which the next opening continues from.
        games_activity.popBackStackImmediate();
        waitFor(() -> games.last("exit_game", null) != null);
        JSONObject exit = games.last("exit_game", null);
        // 1, not 11: the 10 saved moves are not sent again.
        assertEquals(1, exit.getInt("moves"));
        // The board is sent as compact JSON with no spaces.
        assertEquals("[2,1,3,4,5,6,7,8,9,10,11,12,13,14,15,0]", exit.getString("puzz"));
    }

    @Test
    public void slideKeepsItsBoardOverAPauseAndSendsEachMoveOnce() throws Exception {
        JSONObject daily = seedDaily(1, "{diff:1, puzz:[1,2,3,4, 5,6,7,8, 9,10,11,12, 0,13,14,15]}");
        GameSlideFragment slide = openDaily(1, GameSlideFragment.class, R.id.game_grid);
        ViewGroup grid = slide.getView().findViewById(R.id.game_grid);
        TextView moves = slide.getView().findViewById(R.id.moves_val);
        tap(grid.getChildAt(13));                 // 13 slides left
        pauseAndResume();                         // the pause sends that move
        assertEquals(1, games.last("exit_game", null).getInt("moves"));

        tap(grid.getChildAt(14));                 // 14 slides left
        assertBoard(grid, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 0, 15);
        assertEquals("Moves: 2", moves.getText().toString());
        games_controller.pause();                 // the next pause sends only the move made since
        // The pause sends its message without waiting, so settle before reading what arrived.
        settle();
        // 1 again, not 2: the move sent at the first pause is not resent.
        assertEquals(1, games.last("exit_game", null).getInt("moves"));
        // The saved game adds up both sends.
        assertEquals(2, games.userGame(1, daily.getInt("dg_id")).getInt("mv"));
    }

    // ---- Logically

    @Test
    public void logicallyScoresGuessesWithIndicatorsAndASolvedCodeSendsGameDone() throws Exception {
        seedDaily(2, "{diff:2, puzz:[1,2,3,3]}");
        GameLogicallyFragment logically = openDaily(2, GameLogicallyFragment.class, R.id.guesses_column);
        ViewGroup choices = logically.getView().findViewById(R.id.choices_column);
        ViewGroup guesses = logically.getView().findViewById(R.id.guesses_column);
        // Six palette colours. place() takes them 1-based, so colour 3 is child 2.
        assertEquals(6, choices.getChildCount());
        assertEquals(11, guesses.getChildCount());  // 10 rows and the result row

        place(choices, guesses, 0, 3, 3, 3);        // incomplete: the dots do nothing
        ViewGroup indicators = indicators(guesses, 0);
        assertTrue(indicators.performClick());
        // An incomplete row scores nothing, so all four dots stay inactive.
        assertIndicators(indicators, 0, 0);

        place(choices, guesses, 0, 3, 3, 3, 1);
        assertTrue(indicators.performClick());
        assertIndicators(indicators, 1, 2);          // one right place, two more right colours
        assertNull(games.last("game_done", null));

        place(choices, guesses, 0, 1, 2, 3, 3);      // the first row is done with
        assertEquals(3, choiceOf(logically, 0, 0));
        place(choices, guesses, 1, 1, 2, 3, 3);
        assertTrue(indicators(guesses, 1).performClick());
        // All four are in the right place: solved.
        assertIndicators(indicators(guesses, 1), 4, 0);

        waitFor(() -> games.last("game_done", null) != null);
        // Only scored rows appear in attempts, with a space after each comma.
        assertEquals("[[3, 3, 3, 1], [1, 2, 3, 3]]", games.last("game_done", null).getString("attempts"));
        TextView subtitle = games_activity.findViewById(R.id.congrats_subtitle);
        waitFor(() -> subtitle.getText().toString().equals("Solved in 2 attempts: the best score!"));
    }

    @Test
    public void logicallyReplaysSavedRowsAndTheLastRowEndsTheGame() throws Exception {
        JSONObject daily = seedDaily(2, "{diff:2, puzz:[1,2,3,4]}");
        JSONArray att = new JSONArray();
        // Nine saved rows against the code 1,2,3,4. Only 1 appears in them, and never in its
        // place.
        for (int i = 0; i < 9; i++) att.put(new JSONArray("[5,5,1,6]"));
        games.userGame(1, daily.getInt("dg_id")).put("att", att);
        GameLogicallyFragment logically = openDaily(2, GameLogicallyFragment.class, R.id.guesses_column);
        ViewGroup choices = logically.getView().findViewById(R.id.choices_column);
        ViewGroup guesses = logically.getView().findViewById(R.id.guesses_column);
        ProgressBar progress = logically.getView().findViewById(R.id.progress_bar_self);

        assertIndicators(indicators(guesses, 8), 0, 1);   // replayed and scored: 1 is there, elsewhere
        // Progress counts the rows used: the nine saved ones.
        assertEquals(9, progress.getProgress());
        place(choices, guesses, 8, 1, 2, 3, 4);           // a replayed row takes no colours
        assertEquals(5, choiceOf(logically, 8, 0));

        // Row 9 is the tenth and last. 4,3,2,1 has every colour but none in place: 0 correct, 4
        // valid.
        place(choices, guesses, 9, 4, 3, 2, 1);
        assertTrue(indicators(guesses, 9).performClick());
        assertIndicators(indicators(guesses, 9), 0, 4);
        waitFor(() -> games.last("game_done", null) != null);
        // The nine saved rows are not resent; only this session's row goes.
        assertEquals("[[4, 3, 2, 1]]", games.last("game_done", null).getString("attempts"));
        TextView title = games_activity.findViewById(R.id.congrats_title);
        waitFor(() -> title.getText().toString().equals(games_activity.getString(R.string.game_congrats_title_4_1)));
    }

    @Test
    public void logicallyKeepsItsBoardOverAPauseAndSendsEachRowOnce() throws Exception {
        seedDaily(2, "{diff:2, puzz:[1,2,3,3]}");
        GameLogicallyFragment logically = openDaily(2, GameLogicallyFragment.class, R.id.guesses_column);
        ViewGroup choices = logically.getView().findViewById(R.id.choices_column);
        ViewGroup guesses = logically.getView().findViewById(R.id.guesses_column);
        place(choices, guesses, 0, 3, 3, 3, 1);
        assertTrue(indicators(guesses, 0).performClick());
        pauseAndResume();                         // the pause sends the scored row
        // game_done keeps spaces after commas but exit_game's attempts may not, so spaces are
        // stripped before comparing.
        assertEquals("[[3,3,3,1]]", games.last("exit_game", null).getString("attempts").replace(" ", ""));
        // The pause did not build the columns a second time.
        assertEquals(6, choices.getChildCount());
        assertEquals(11, guesses.getChildCount());
        assertIndicators(indicators(guesses, 0), 1, 2);

        place(choices, guesses, 1, 1, 2, 3, 3);
        assertTrue(indicators(guesses, 1).performClick());
        assertIndicators(indicators(guesses, 1), 4, 0);
        waitFor(() -> games.last("game_done", null) != null);
        // Only the row made since the pause is sent; the earlier row went with exit_game.
        assertEquals("[[1, 2, 3, 3]]", games.last("game_done", null).getString("attempts"));
        TextView subtitle = games_activity.findViewById(R.id.congrats_subtitle);
        // The count still includes the row sent before the pause: 2 attempts.
        waitFor(() -> subtitle.getText().toString().equals("Solved in 2 attempts: the best score!"));
    }

    // ---- Memory

    @Test
    public void memoryShowsTappedPairsAndKeepsMatchesOpen() throws Exception {
        JSONObject daily = seedDaily(3, null);
        JSONArray puzz = daily.getJSONObject("dg_data").getJSONArray("puzz");
        GameMemoryFragment memory = openDaily(3, GameMemoryFragment.class, R.id.game_grid);
        ViewGroup grid = memory.getView().findViewById(R.id.game_grid);
        // One block per entry of puzz.
        assertEquals(60, grid.getChildCount());
        assertEquals(View.GONE, memory.getView().findViewById(R.id.slide_hint).getVisibility());
        int first = 0;
        int same = -1;
        int other = -1;
        // This finds a block with the same face as block 0 and one with a different face. It
        // assumes puzz has both.
        for (int i = 1; i < puzz.length(); i++) {
            if (puzz.getInt(i) == puzz.getInt(first) && same < 0) same = i;
            if (puzz.getInt(i) != puzz.getInt(first) && other < 0) other = i;
        }
        ImageView a = (ImageView) grid.getChildAt(first);
        ImageView b = (ImageView) grid.getChildAt(same);
        ImageView c = (ImageView) grid.getChildAt(other);
        // The face image is already set but hidden by alpha 0 until the block is opened.
        assertEquals(0, a.getImageAlpha());
        assertTrue(isDrawable(a.getDrawable(), "game_memory_" + puzz.getInt(first)));

        // Two different faces are shown for a second, then closed again.
        a.performClick();
        c.performClick();
        assertEquals(255, a.getImageAlpha());
        assertEquals(255, c.getImageAlpha());
        // The pair closes after about a second of real time, so waitFor sleeps through it.
        waitFor(() -> a.getImageAlpha() == 0 && c.getImageAlpha() == 0);
        assertTrue(isDrawable(a.getBackground(), "game_memory_block_closed"));

        // A third tap while a pair is shown settles it at once and stays closed.
        a.performClick();
        b.performClick();
        c.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Matched blocks drop their image and show the done background.
        assertNull(a.getDrawable());
        assertNull(b.getDrawable());
        assertTrue(isDrawable(b.getBackground(), "game_memory_block_done"));
        // The third tap settled the shown pair and did not open c.
        assertEquals(0, c.getImageAlpha());
        a.performClick();                           // a matched block stays open
        assertNull(a.getDrawable());

        // Within that second, a new pair of different faces: the settled pair's timer must not
        // resolve it, so it closes again rather than becoming Done.
        int next = -1;
        // This picks a block other than b and c whose face differs from c's. Starting at 1 skips
        // block 0, which is already matched.
        for (int i = 1; i < puzz.length() && next < 0; i++) {
            if (i != same && i != other && puzz.getInt(i) != puzz.getInt(other)) next = i;
        }
        ImageView d = (ImageView) grid.getChildAt(next);
        c.performClick();
        d.performClick();
        // c either closes or, if it were wrongly matched, loses its drawable. The asserts below
        // tell the two apart.
        waitFor(() -> c.getImageAlpha() == 0 || c.getDrawable() == null);
        assertTrue(isDrawable(c.getBackground(), "game_memory_block_closed"));
        assertTrue(isDrawable(d.getBackground(), "game_memory_block_closed"));

        // Over a pause the board stays as it is: no second set of blocks, the match kept.
        pauseAndResume();
        // Still 60 blocks: the resume did not add a second set.
        assertEquals(60, grid.getChildCount());
        assertTrue(isDrawable(a.getBackground(), "game_memory_block_done"));
        assertTrue(isDrawable(c.getBackground(), "game_memory_block_closed"));

        // Leaving while a pair is shown: its timer, due a second later, finds the screen gone.
        List<Throwable> crashes = new ArrayList<>();
        // A crash on another thread would otherwise go unseen by the test. The old handler is
        // restored in finally, so later tests keep it.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            c.performClick();
            d.performClick();
            games_activity.popBackStackImmediate();
            // 1500 ms runs past the one-second timer.
            Thread.sleep(1500);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // Comparing lists makes a failure show the exceptions themselves.
        assertEquals(new ArrayList<Throwable>(), crashes);
    }

    // ---- Edges

    @Test
    public void edgesTakesOnlyTilesWhoseEdgesMatchTheirNeighbours() throws Exception {
        JSONObject daily = seedDaily(4, null);
        JSONArray puzz = daily.getJSONObject("dg_data").getJSONArray("puzz");
        GameEdgesFragment edges = openDaily(4, GameEdgesFragment.class, R.id.random_grid);
        ViewGroup tray = edges.getView().findViewById(R.id.random_grid);
        ViewGroup frame = edges.getView().findViewById(R.id.final_grid);
        // The tray and the frame are both 3 by 3.
        assertEquals(9, tray.getChildCount());
        assertEquals(9, frame.getChildCount());
        // Tray order follows puzz row by row, and edge 0 is a tile's first number.
        assertEquals(String.valueOf(puzz.getJSONArray(0).getJSONArray(0).getInt(0)), edgeText(tray, 0, 0));

        int corner = -1;
        int left_side = -1;
        for (int i = 0; i < 9; i++) {
            // Tile index i is at row i / 3, column i % 3 of puzz; for example, 5 is puzz[1][2].
            // Each tile holds four edge numbers.
            JSONArray tile = puzz.getJSONArray(i / 3).getJSONArray(i % 3);
            // With edges 0 and 3 both zero the tile is the top left corner; with only edge 3 zero,
            // it is a left side tile. If several tiles match, the last one wins.
            if (tile.getInt(0) == 0 && tile.getInt(3) == 0) corner = i;
            else if (tile.getInt(3) == 0) left_side = i;
        }
        JSONArray corner_tile = puzz.getJSONArray(corner / 3).getJSONArray(corner % 3);

        drag(edges, tray, corner, frame, 0);        // the top left corner fits the empty frame
        assertEquals(String.valueOf(corner_tile.getInt(1)), edgeText(frame, 0, 1));
        // The tray slot empties, so its edge texts go blank.
        assertEquals("", edgeText(tray, corner, 1));

        pauseAndResume();                           // the board stays as it is, the corner placed
        assertEquals(9, tray.getChildCount());
        assertEquals(9, frame.getChildCount());
        assertEquals(String.valueOf(corner_tile.getInt(1)), edgeText(frame, 0, 1));
        assertEquals("", edgeText(tray, corner, 1));

        drag(edges, tray, left_side, frame, 1);     // a left side tile does not fit right of it
        assertEquals("", edgeText(frame, 1, 1));
        // The left side tile stays in its tray slot.
        assertEquals("0", edgeText(tray, left_side, 3));

        drag(edges, frame, 0, tray, left_side);     // an occupied tray slot sends the tile back
        assertEquals(String.valueOf(corner_tile.getInt(1)), edgeText(frame, 0, 1));
        drag(edges, frame, 0, tray, corner);        // an empty one takes it
        assertEquals("", edgeText(frame, 0, 1));
        assertEquals(String.valueOf(corner_tile.getInt(1)), edgeText(tray, corner, 1));
    }

    // ---- All four

    @Test
    public void leavingAGameBeforeItArrivesGoesBackToTheList() throws Exception {
        loggedIn();
        openGames();
        for (int type = 1; type <= 4; type++) {
            clickDaily(type);
            shadowOf(Looper.getMainLooper()).idle();    // the game screen asks for its game
            games_activity.popBackStackImmediate();     // and is left before the game arrives
            settle();
            // Each game type is checked in turn, all four ending back on the list.
            assertTrue(gamesTop() instanceof GamesMainFragment);
        }
    }

    // ---- helpers

    /** The stand-in's daily game of this type, given this dg_data (or its own when null). */
    private JSONObject seedDaily(int type, String dg_data) throws Exception {
        for (JSONObject daily : games.daily_games) {
            if (daily.getInt("dg_type") == type) {
                if (dg_data != null) daily.put("dg_data", new JSONObject(dg_data));
                return daily;
            }
        }
        throw new AssertionError("no daily game of type " + type);
    }

    /** Logs in, opens Games from the drawer and the daily game of this type from the main list, until its board shows. */
    private <T extends Fragment> T openDaily(int type, Class<T> screen, int board) throws Exception {
        loggedIn();
        openGames();
        clickDaily(type);
        // The board is built once the stand-in's game arrives.
        waitFor(() -> screen.isInstance(gamesTop()) && gamesTop().getView() != null
            && ((ViewGroup) gamesTop().getView().findViewById(board)).getChildCount() > 0);
        return screen.cast(gamesTop());
    }

    private void openGames() {
        openDrawerItem(R.id.nav_games);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GamesActivity.class.getName(), started.getComponent().getClassName());
        // Robolectric records the started intent but launches nothing, so the activity is built
        // from that intent here.
        games_controller = Robolectric.buildActivity(GamesActivity.class, started).setup();
        games_activity = games_controller.get();
        waitFor(() -> gamesTop() instanceof GamesMainFragment && gamesTop().getView() != null);
    }

    /** Taps the daily game of this type in the games main list. */
    private void clickDaily(int type) throws Exception {
        RecyclerView list = gamesTop().getView().findViewById(R.id.recyclerView);
        int position = 0;
        while (games.daily_games.get(position).getInt("dg_type") != type) position++;
        final int row = position;
        // A row has a view holder only once the list has laid it out.
        waitFor(() -> list.findViewHolderForAdapterPosition(row) != null);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
    }

    /** The games screen is paused and resumed with its views kept, as under a dialog or another window. */
    private void pauseAndResume() throws Exception {
        games_controller.pause().resume();
        settle();
    }

    /** Waits until the stand-in has taken and answered all that was sent: a socket's replies come in order, so one more round trip. */
    private void settle() throws Exception {
        boolean[] answered = {false};
        // Only the callback of this set_view request matters. Its answer comes after the answers
        // to everything sent before it.
        games_activity.socketSendMessage(new JSONObject().put("action", "set_view").put("view", "daily_games"), data -> answered[0] = true);
        waitFor(() -> answered[0]);
    }

    private Fragment gamesTop() {
        return games_activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** A finger down and up on the view. */
    private void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Up comes 50 ms after down, at the same point, so the view reads it as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertBoard(ViewGroup grid, int... values) {
        List<String> shown = new ArrayList<>();
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            // 0 is the gap, which shows as empty text.
            expected.add(values[i] == 0 ? "" : String.valueOf(values[i]));
            shown.add(((TextView) grid.getChildAt(i)).getText().toString());
        }
        assertEquals(expected, shown);
    }

    /** Drags palette colours (1-based) into the slots of a guess row, as a finger would. */
    private void place(ViewGroup choices, ViewGroup guesses, int row, int... colours) {
        for (int slot = 0; slot < colours.length; slot++) {
            // Colours are 1-based: colour 3 is child 2.
            View choice = choices.getChildAt(colours[slot] - 1);
            long now = SystemClock.uptimeMillis();
            choice.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            slot(guesses, row, slot).dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).build());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View slot(ViewGroup guesses, int row, int slot) {
        return ((ViewGroup) guesses.getChildAt(row)).getChildAt(slot);
    }

    /** The row's indicator block, which follows its slots. */
    private static ViewGroup indicators(ViewGroup guesses, int row) {
        ViewGroup row_layout = (ViewGroup) guesses.getChildAt(row);
        // The indicator block is the row's last child.
        return (ViewGroup) row_layout.getChildAt(row_layout.getChildCount() - 1);
    }

    /** The colour shown in a slot, read from its image. */
    private int choiceOf(Fragment screen, int row, int slot) {
        ViewGroup guesses = screen.getView().findViewById(R.id.guesses_column);
        Drawable image = ((ImageView) slot(guesses, row, slot)).getDrawable();
        // Returns 0 when the slot has no image or shows none of the eight colours.
        for (int colour = 1; colour <= 8; colour++) {
            if (image != null && isDrawable(image, "game_logically_choice_" + colour)) return colour;
        }
        return 0;
    }

    private void assertIndicators(ViewGroup indicators, int correct, int valid) {
        for (int i = 0; i < 4; i++) {
            // The first correct dots are correct, the next valid ones valid, and the rest
            // inactive: 1 and 2 give correct, valid, valid, inactive.
            String name = i < correct ? "game_logically_indicator_correct"
                : i < correct + valid ? "game_logically_indicator_valid" : "game_logically_indicator_inactive";
            assertTrue("dot " + i + " should be " + name, isDrawable(indicators.getChildAt(i).getBackground(), name));
        }
    }

    private boolean isDrawable(Drawable drawable, String name) {
        int id = games_activity.getResources().getIdentifier(name, "drawable", games_activity.getPackageName());
        // A misspelt drawable name fails here instead of silently matching nothing.
        assertTrue(name, id != 0);
        return drawable != null && shadowOf(drawable).getCreatedFromResId() == id;
    }

    /** The number on one edge of the tile at this index of a grid ("" when the slot is empty). */
    private static String edgeText(ViewGroup grid, int index, int edge) {
        ViewGroup tile = (ViewGroup) grid.getChildAt(index);
        // Edge numbers sit at the odd children 1, 3, 5 and 7, so edge 2 is child 5.
        return ((TextView) tile.getChildAt(edge * 2 + 1)).getText().toString();
    }

    /** A drag from one tile's overlay to another's, with the events every tile overlay receives. */
    private void drag(GameEdgesFragment screen, ViewGroup from, int from_index, ViewGroup to, int to_index) {
        View source = overlay(from, from_index);
        long now = SystemClock.uptimeMillis();
        source.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        List<View> overlays = new ArrayList<>();
        for (int i = 0; i < from.getChildCount(); i++) overlays.add(overlay(from, i));
        // When from and to are the same grid, each overlay is listed only once.
        for (int i = 0; i < to.getChildCount(); i++) if (to != from) overlays.add(overlay(to, i));
        DragEvent started = DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).build();
        // Every overlay gets STARTED and ENDED, as in a real drag, but only the target gets the
        // drop.
        for (View overlay : overlays) overlay.dispatchDragEvent(started);
        overlay(to, to_index).dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).build());
        DragEvent ended = DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED).build();
        for (View overlay : overlays) overlay.dispatchDragEvent(ended);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View overlay(ViewGroup grid, int index) {
        ViewGroup tile = (ViewGroup) grid.getChildAt(index);
        // A tile's overlay is its last child.
        return tile.getChildAt(tile.getChildCount() - 1);
    }
}

/*
 * Part of the games server stand-in: makes the puzzles of the four games (a game's dg_data, as
 * the game screens read it). Every puzzle is valid: a slide board reachable from the solved one,
 * a code of the type's colours, icons in pairs, an edges grid whose tiles fit together.
 */
package games;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Puzzles {

    public static final int SLIDE = 1;
    public static final int LOGICALLY = 2;
    public static final int MEMORY = 3;
    public static final int EDGES = 4;

    /** Icon values of the memory game: drawables game_memory_1..12. */
    public static final int MEMORY_ICONS = 12;

    /** Edge values 1..9 are colours; 0 is the plain outer border. */
    public static final int EDGE_VALUES = 9;

    private static final Random random = new Random();

    /** The dg_data object {diff, puzz} of a new puzzle of this type and difficulty. */
    public static JSONObject make(int type, int diff) {
        try {
            JSONObject data = new JSONObject();
            data.put("diff", diff);
            switch (type) {
                case SLIDE: data.put("puzz", toArray(slide(slideSize(diff)))); break;
                case LOGICALLY: data.put("puzz", toArray(code(logicallySlots(diff), logicallyColours(diff)))); break;
                case MEMORY: data.put("puzz", toArray(memory(memoryCells(diff)))); break;
                case EDGES: data.put("puzz", edges(edgesSize(diff))); break;
                default: throw new IllegalArgumentException("no game type " + type);
            }
            return data;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Slide: diff 1, 2, 3 give a 4x4, 5x5, 6x6 board. */
    public static int slideSize(int diff) {
        if (diff < 1 || diff > 3) throw new IllegalArgumentException("no slide diff " + diff);
        return diff + 3;
    }

    /** Logically: diff 2 is 4 slots of 6 colours, diff 3 is 5 slots of 8 colours. */
    public static int logicallySlots(int diff) {
        if (diff == 2) return 4;
        if (diff == 3) return 5;
        throw new IllegalArgumentException("no logically diff " + diff);
    }

    public static int logicallyColours(int diff) {
        return logicallySlots(diff) == 4 ? 6 : 8;
    }

    /** Memory: diff 2 is 10x6, 3 is 12x8, 5 is 12x14 cells. */
    public static int memoryCells(int diff) {
        if (diff == 2) return 60;
        if (diff == 3) return 96;
        if (diff == 5) return 168;
        throw new IllegalArgumentException("no memory diff " + diff);
    }

    /** Edges: diff 1, 2, 3 give a 3x3, 4x4, 5x5 grid; 5 (offered, but no board size on the screen) 6x6. */
    public static int edgesSize(int diff) {
        if (diff >= 1 && diff <= 3) return diff + 2;
        if (diff == 5) return 6;
        throw new IllegalArgumentException("no edges diff " + diff);
    }

    /**
     * The solved board (1..n*n-1 row by row, the gap 0 last) shuffled by random legal moves of the
     * gap, so it can be solved; never handed out solved.
     */
    public static List<Integer> slide(int size) {
        List<Integer> board = new ArrayList<>();
        for (int i = 1; i < size * size; i++) board.add(i);
        board.add(0);
        int gap = size * size - 1;
        int last = -1;
        int moves = 20 * size * size;
        for (int m = 0; m < moves || isSolved(board); m++) {
            List<Integer> next = new ArrayList<>();
            int row = gap / size;
            int col = gap % size;
            if (row > 0) next.add(gap - size);
            if (row < size - 1) next.add(gap + size);
            if (col > 0) next.add(gap - 1);
            if (col < size - 1) next.add(gap + 1);
            next.remove(Integer.valueOf(last));
            int cell = next.get(random.nextInt(next.size()));
            board.set(gap, board.get(cell));
            board.set(cell, 0);
            last = gap;
            gap = cell;
        }
        return board;
    }

    /** Tiles 1..n-1 in order with the gap last. */
    public static boolean isSolved(List<Integer> board) {
        for (int i = 0; i < board.size() - 1; i++) {
            if (board.get(i) != i + 1) return false;
        }
        return board.get(board.size() - 1) == 0;
    }

    /** A secret code: slots colours out of 1..colours, repeats allowed. */
    public static List<Integer> code(int slots, int colours) {
        List<Integer> code = new ArrayList<>();
        for (int i = 0; i < slots; i++) code.add(1 + random.nextInt(colours));
        return code;
    }

    /** Cells of icon values 1..MEMORY_ICONS, each value twice per pair, shuffled. */
    public static List<Integer> memory(int cells) {
        List<Integer> icons = new ArrayList<>();
        for (int pair = 0; pair < cells / 2; pair++) {
            int icon = 1 + pair % MEMORY_ICONS;
            icons.add(icon);
            icons.add(icon);
        }
        Collections.shuffle(icons, random);
        return icons;
    }

    /**
     * A solved size x size grid of [top, right, bottom, left] tiles, where facing edges of
     * neighbours are equal (1..9) and outer edges are 0, with its tiles then shuffled over the
     * grid: the tray shows them in this order.
     */
    public static JSONArray edges(int size) {
        int[][] across = new int[size][size + 1];
        int[][] down = new int[size + 1][size];
        for (int r = 0; r < size; r++) {
            for (int c = 1; c < size; c++) across[r][c] = 1 + random.nextInt(EDGE_VALUES);
        }
        for (int r = 1; r < size; r++) {
            for (int c = 0; c < size; c++) down[r][c] = 1 + random.nextInt(EDGE_VALUES);
        }
        List<JSONArray> tiles = new ArrayList<>();
        for (int r = 0; r < size; r++) {
            for (int c = 0; c < size; c++) {
                JSONArray tile = new JSONArray();
                tile.put(down[r][c]);
                tile.put(across[r][c + 1]);
                tile.put(down[r + 1][c]);
                tile.put(across[r][c]);
                tiles.add(tile);
            }
        }
        Collections.shuffle(tiles, random);
        JSONArray grid = new JSONArray();
        for (int r = 0; r < size; r++) {
            JSONArray row = new JSONArray();
            for (int c = 0; c < size; c++) row.put(tiles.get(r * size + c));
            grid.put(row);
        }
        return grid;
    }

    private static JSONArray toArray(List<Integer> values) {
        JSONArray array = new JSONArray();
        for (int value : values) array.put(value);
        return array;
    }
}

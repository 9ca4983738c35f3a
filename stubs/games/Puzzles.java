/*
 * Stand-in for the games server's puzzle maker: the dg_data {diff, puzz} of a valid game of each
 * type (1 slide, 2 logically, 3 memory, 4 edges) at a difficulty.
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

    private static final Random random = new Random();

    /** Number of memory icons (game_memory_1..ICONS); pairs beyond them reuse the icons. */
    public static final int MEMORY_ICONS = 12;

    public static JSONObject make(int type, int diff) {
        try {
            JSONArray puzz;
            switch (type) {
                case 1: puzz = slide(diff + 3); break;
                case 2: puzz = code(diff == 3 ? 5 : 4, diff == 3 ? 8 : 6); break;
                case 3: puzz = pairs(diff == 2 ? 60 : diff == 3 ? 96 : 168); break;
                default: puzz = edges(diff == 5 ? 6 : diff + 2); break;
            }
            return new JSONObject().put("diff", diff).put("puzz", puzz);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A size x size board, row-major, 0 the gap, shuffled from the solved board by legal moves. */
    static JSONArray slide(int size) {
        int[] board = new int[size * size];
        for (int i = 0; i < board.length - 1; i++) board[i] = i + 1;
        int gap = board.length - 1;
        int[][] steps = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
        int moved = 0;
        while (moved < size * size * 20 || solved(board)) {
            int[] step = steps[random.nextInt(4)];
            int row = gap / size + step[0], col = gap % size + step[1];
            if (row < 0 || row >= size || col < 0 || col >= size) continue;
            board[gap] = board[row * size + col];
            board[row * size + col] = 0;
            gap = row * size + col;
            moved++;
        }
        JSONArray out = new JSONArray();
        for (int value : board) out.put(value);
        return out;
    }

    private static boolean solved(int[] board) {
        for (int i = 0; i < board.length - 1; i++) if (board[i] != i + 1) return false;
        return true;
    }

    /** A secret of the given number of slots, colours 1..colours. */
    static JSONArray code(int slots, int colours) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < slots; i++) out.put(1 + random.nextInt(colours));
        return out;
    }

    /** cells icon ids, each id an even number of times, shuffled. */
    static JSONArray pairs(int cells) {
        List<Integer> values = new ArrayList<>();
        for (int i = 0; i < cells / 2; i++) {
            values.add(1 + i % MEMORY_ICONS);
            values.add(1 + i % MEMORY_ICONS);
        }
        Collections.shuffle(values, random);
        return new JSONArray(values);
    }

    /**
     * size x size tiles [top, right, bottom, left] (0..9) that fit edge to edge in some order,
     * handed out shuffled, as the tray shows them in the order received.
     */
    static JSONArray edges(int size) throws JSONException {
        int[][] horizontal = new int[size + 1][size];
        int[][] vertical = new int[size][size + 1];
        for (int[] row : horizontal) for (int c = 0; c < row.length; c++) row[c] = random.nextInt(10);
        for (int[] row : vertical) for (int c = 0; c < row.length; c++) row[c] = random.nextInt(10);
        List<JSONArray> tiles = new ArrayList<>();
        for (int r = 0; r < size; r++) {
            for (int c = 0; c < size; c++) {
                tiles.add(new JSONArray().put(horizontal[r][c]).put(vertical[r][c + 1]).put(horizontal[r + 1][c]).put(vertical[r][c]));
            }
        }
        Collections.shuffle(tiles, random);
        JSONArray out = new JSONArray();
        for (int r = 0; r < size; r++) {
            JSONArray row = new JSONArray();
            for (int c = 0; c < size; c++) row.put(tiles.get(r * size + c));
            out.put(row);
        }
        return out;
    }
}

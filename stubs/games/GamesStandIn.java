/*
 * Stand-in for the games server: its HTTP API under g_api_url (save_profile, save_profile_photo),
 * the profile photos under g_photos_url and the websocket at g_ws_url, on one okhttp
 * MockWebServer. It keeps one player, the daily games and the challenges in memory, makes every
 * game with Puzzles, and answers each socket message GamesActivity and its screens send.
 */
package games;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import portal.PortalServer;

public class GamesStandIn extends Dispatcher {

    public static final String API = "/games_dev/resident/api/";
    public static final String SOCKET = "/games_dev/wss/resident";
    public static final String PHOTOS = "/games/photos/";

    /** Difficulties each game type allows. */
    public static final Map<Integer, List<Integer>> DIFFICULTIES = new HashMap<>();

    static {
        DIFFICULTIES.put(1, Arrays.asList(1, 2, 3));
        DIFFICULTIES.put(2, Arrays.asList(2, 3));
        DIFFICULTIES.put(3, Arrays.asList(2, 3, 5));
        DIFFICULTIES.put(4, Arrays.asList(1, 2, 3, 5));
    }

    public final MockWebServer server = new MockWebServer();

    /** The player's profile; empty until save_profile makes one (u_id, u_nick, u_email, u_about, pp). */
    public final Map<String, String> profile = new HashMap<>();
    /** Photo bytes by file name, served under PHOTOS. */
    public final Map<String, byte[]> photos = new HashMap<>();
    /** Daily games {dg_id, dg_paid, dg_type, dg_data, dg_stats, dg_other} and challenges {ch_id, ch_type, ch_data}, newest first. */
    public final List<JSONObject> daily_games = new ArrayList<>();
    public final List<JSONObject> challenges = new ArrayList<>();
    /** The player's progress by "play_type/game_id": slide {mv, puzz}, logically {att}, done {done, moves or attempts}. */
    public final Map<String, JSONObject> user_games = new HashMap<>();
    /** Other players who finished a daily game before this one, by "1/game_id" (rank = count + 1). */
    public final Map<String, Integer> finished_before = new HashMap<>();
    /** When set, a new socket is refused with {res:false, msg:refuse} and closed. */
    public volatile String refuse;
    /** When set, each HTTP reply and socket answer comes this many milliseconds late. */
    public volatile long reply_delay;
    /** When set, the connection drops halfway through each HTTP reply's body. */
    public volatile boolean cut_replies;

    /** Every socket message received, oldest first; every HTTP call's fields with "endpoint". */
    public final List<JSONObject> received = new ArrayList<>();
    public final List<Map<String, String>> calls = new ArrayList<>();
    /** Sockets now open, and how many were opened in all. */
    public final List<WebSocket> sockets = new ArrayList<>();
    public volatile int connections;
    /** The ident handed out in the latest greeting. */
    public volatile String ident;

    public GamesStandIn() {
        int[][] daily = {{1, 2}, {2, 2}, {3, 2}, {4, 1}};
        for (int i = 0; i < daily.length; i++) {
            addDaily(daily[i][0], daily[i][1], i % 2);
        }
        addChallenge(1, 1);
        addChallenge(2, 3);
    }

    public GamesStandIn start() throws IOException {
        server.setDispatcher(this);
        server.start();
        return this;
    }

    public void stop() throws IOException {
        synchronized (sockets) {
            for (WebSocket socket : sockets) socket.close(1001, null);
        }
        server.shutdown();
    }

    /** The address that takes the place of the real host, without a trailing slash. */
    public String address() {
        String url = server.url("/").toString();
        return url.substring(0, url.length() - 1);
    }

    public synchronized JSONObject addDaily(int type, int diff, int paid) {
        try {
            int id = daily_games.isEmpty() ? 1 : daily_games.get(0).getInt("dg_id") + 1;
            JSONObject game = new JSONObject().put("dg_id", id).put("dg_paid", paid).put("dg_type", type)
                .put("dg_data", Puzzles.make(type, diff)).put("dg_stats", new JSONObject()).put("dg_other", new JSONObject());
            daily_games.add(0, game);
            return game;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized JSONObject addChallenge(int type, int diff) {
        try {
            int id = challenges.isEmpty() ? 1 : challenges.get(0).getInt("ch_id") + 1;
            JSONObject challenge = new JSONObject().put("ch_id", id).put("ch_type", type).put("ch_data", Puzzles.make(type, diff));
            challenges.add(0, challenge);
            return challenge;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The last socket message received with this action (and view, for set_view), or null. */
    public JSONObject last(String action, String view) {
        synchronized (received) {
            for (int i = received.size() - 1; i >= 0; i--) {
                JSONObject msg = received.get(i);
                if (action.equals(msg.optString("action")) && (view == null || view.equals(msg.optString("view")))) return msg;
            }
        }
        return null;
    }

    /** The last HTTP call at an endpoint, or null. */
    public Map<String, String> lastCall(String endpoint) {
        synchronized (calls) {
            for (int i = calls.size() - 1; i >= 0; i--) {
                if (endpoint.equals(calls.get(i).get("endpoint"))) return calls.get(i);
            }
        }
        return null;
    }

    public boolean connected() {
        synchronized (sockets) {
            return !sockets.isEmpty();
        }
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        try {
            if (path.equals(SOCKET)) return new MockResponse().withWebSocketUpgrade(new Socket());
            if (path.startsWith(PHOTOS)) {
                byte[] photo = photos.get(path.substring(PHOTOS.length()));
                if (photo == null) return new MockResponse().setResponseCode(404);
                return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(photo));
            }
            if (!path.startsWith(API)) return new MockResponse().setResponseCode(404);
            String endpoint = path.substring(API.length());
            PortalServer.Call call = PortalServer.parse(request);
            Map<String, String> fields = call.fields;
            Map<String, byte[]> files = call.files;
            Map<String, String> log = new HashMap<>(fields);
            log.put("endpoint", endpoint);
            synchronized (calls) {
                calls.add(log);
            }
            JSONObject reply;
            synchronized (this) {
                if (endpoint.equals("save_profile")) reply = saveProfile(fields);
                else if (endpoint.equals("save_profile_photo")) reply = saveProfilePhoto(files.get("new_photo"));
                else return new MockResponse().setResponseCode(404);
            }
            MockResponse response = new MockResponse().setHeader("Content-Type", "application/json").setBody(reply.toString())
                .setHeadersDelay(reply_delay, TimeUnit.MILLISECONDS);
            return cut_replies ? response.setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY) : response;
        } catch (Exception e) {
            e.printStackTrace();
            return new MockResponse().setResponseCode(500);
        }
    }

    private JSONObject saveProfile(Map<String, String> fields) throws JSONException {
        String nick = fields.getOrDefault("u_nick", "").trim();
        String email = fields.getOrDefault("u_email", "").trim();
        if (nick.isEmpty()) return fail("Please choose a nick");
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("Please enter a valid email");
        if (!profile.containsKey("u_id")) {
            profile.put("u_id", "1");
            profile.put("pp", "");
        }
        profile.put("u_nick", nick);
        profile.put("u_email", email);
        profile.put("u_about", fields.getOrDefault("u_about", ""));
        return new JSONObject().put("res", true).put("new_profile", record());
    }

    private JSONObject saveProfilePhoto(byte[] photo) throws JSONException {
        if (!profile.containsKey("u_id")) return fail("Create your profile first");
        if (photo == null || photo.length == 0) return fail("Please choose a photo");
        String name = "u" + profile.get("u_id") + "_" + (photos.size() + 1) + ".png";
        photos.put(name, photo);
        profile.put("pp", name);
        return new JSONObject().put("res", true).put("new_profile", record());
    }

    /** The profile as the app reads it; {} while the player has none. */
    public JSONObject record() {
        return new JSONObject(profile);
    }

    private static JSONObject fail(String msg) throws JSONException {
        return new JSONObject().put("res", false).put("msg", msg);
    }

    /** One client's socket: the greeting on open, then an answer for each message with an mcb. */
    private class Socket extends WebSocketListener {

        @Override
        public void onOpen(WebSocket socket, Response response) {
            connections++;
            try {
                if (refuse != null) {
                    socket.send(fail(refuse).toString());
                    socket.close(1000, null);
                    return;
                }
                synchronized (sockets) {
                    sockets.add(socket);
                }
                ident = UUID.randomUUID().toString();
                socket.send(new JSONObject().put("ident", ident).put("record", record()).toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            try {
                JSONObject msg = new JSONObject(text);
                synchronized (received) {
                    received.add(msg);
                }
                JSONObject reply;
                synchronized (GamesStandIn.this) {
                    reply = answer(msg);
                }
                Thread.sleep(reply_delay);
                if (reply != null && msg.has("mcb")) socket.send(reply.put("mcb", msg.getString("mcb")).toString());
            } catch (JSONException | InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            socket.close(1000, null);
            gone(socket);
        }

        @Override
        public void onClosed(WebSocket socket, int code, String reason) {
            gone(socket);
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            gone(socket);
        }

        private void gone(WebSocket socket) {
            synchronized (sockets) {
                sockets.remove(socket);
            }
        }
    }

    /** The reply to one client message, or null when it needs none. */
    private JSONObject answer(JSONObject msg) throws JSONException {
        switch (msg.optString("action")) {
            case "set_view":
                return setView(msg);
            case "create_challenge":
                return createChallenge(msg.optInt("ch_type"), msg.optInt("ch_diff"));
            case "exit_game":
                exitGame(msg);
                return null;
            case "game_done":
                return gameDone(msg);
            default:
                return fail("X_ACTION");
        }
    }

    private JSONObject setView(JSONObject msg) throws JSONException {
        String view = msg.optString("view");
        switch (view) {
            case "daily_games":
                return list(daily_games, "dg_id", msg.optInt("last_id"));
            case "challenges":
                return list(challenges, "ch_id", msg.optInt("last_id"));
            case "game_slide":
            case "game_logically":
            case "game_memory":
            case "game_edges":
                return game(msg.optInt("play_type"), msg.optInt("game_id"));
            default: // my_profile and other screens only tell where the player is
                return null;
        }
    }

    /** The records newer than last_id (all for 0), newest first, so the app appends only new ones. */
    private JSONObject list(List<JSONObject> rows, String id_key, int last_id) throws JSONException {
        JSONArray games = new JSONArray();
        for (JSONObject row : rows) {
            if (row.getInt(id_key) > last_id) games.put(row);
        }
        return new JSONObject().put("res", true).put("games", games);
    }

    /** The game's data as {dg_id, dg_data} (challenges too) and the player's progress in it. */
    private JSONObject game(int play_type, int game_id) throws JSONException {
        JSONObject found = find(play_type, game_id);
        if (found == null) return fail("X_GAME");
        JSONObject game = new JSONObject().put("dg_id", game_id)
            .put("dg_data", found.has("dg_data") ? found.getJSONObject("dg_data") : found.getJSONObject("ch_data"));
        return new JSONObject().put("res", true).put("game", game).put("user_game", userGame(play_type, game_id));
    }

    private JSONObject find(int play_type, int game_id) throws JSONException {
        List<JSONObject> rows = play_type == 1 ? daily_games : challenges;
        String id_key = play_type == 1 ? "dg_id" : "ch_id";
        for (JSONObject row : rows) {
            if (row.getInt(id_key) == game_id) return row;
        }
        return null;
    }

    public JSONObject userGame(int play_type, int game_id) {
        return user_games.computeIfAbsent(play_type + "/" + game_id, key -> new JSONObject());
    }

    private JSONObject createChallenge(int type, int diff) throws JSONException {
        if (!DIFFICULTIES.containsKey(type)) return fail("Unknown game");
        if (!DIFFICULTIES.get(type).contains(diff)) return fail("This game has no such difficulty");
        JSONObject challenge = addChallenge(type, diff);
        return new JSONObject().put("res", true).put("ch_id", challenge.getInt("ch_id"));
    }

    /** Keeps the progress of an unfinished game the player leaves: slide moves and board, logically rows. */
    private void exitGame(JSONObject msg) throws JSONException {
        JSONObject user_game = userGame(msg.optInt("play_type"), msg.optInt("game_id"));
        if (user_game.has("done")) return;
        if (msg.has("moves")) {
            user_game.put("mv", user_game.optInt("mv") + msg.getInt("moves"));
            JSONArray puzz = new JSONArray(msg.optString("puzz", "[]"));
            if (puzz.length() > 0) user_game.put("puzz", puzz);
        }
        if (msg.has("attempts")) {
            JSONArray att = user_game.optJSONArray("att");
            if (att == null) att = new JSONArray();
            JSONArray attempts = new JSONArray(msg.getString("attempts"));
            for (int i = 0; i < attempts.length(); i++) att.put(attempts.get(i));
            user_game.put("att", att);
        }
    }

    /**
     * Scores a finished game. Slide: daily games rank the player among those who finished
     * (prize 1..3 for the first three, 4 after), challenges are practice (5). Logically: prize by
     * the rows used (1 for up to 3, 2 up to 5, 3 up to 8, 4 after or unsolved), challenges 5.
     */
    private JSONObject gameDone(JSONObject msg) throws JSONException {
        int play_type = msg.optInt("play_type");
        int game_id = msg.optInt("game_id");
        JSONObject found = find(play_type, game_id);
        if (found == null) return fail("X_GAME");
        JSONObject user_game = userGame(play_type, game_id);
        int type = found.has("dg_type") ? found.getInt("dg_type") : found.getInt("ch_type");
        String key = play_type + "/" + game_id;
        int num_games = finished_before.getOrDefault(key, 0) + 1;
        JSONObject reply = new JSONObject().put("res", true).put("num_games", num_games);
        int prize_level;
        if (type == 2) {
            JSONArray att = user_game.optJSONArray("att");
            if (att == null) att = new JSONArray();
            JSONArray attempts = new JSONArray(msg.optString("attempts", "[]"));
            for (int i = 0; i < attempts.length(); i++) att.put(attempts.get(i));
            user_game.put("att", att);
            JSONArray secret = (found.has("dg_data") ? found.getJSONObject("dg_data") : found.getJSONObject("ch_data")).getJSONArray("puzz");
            boolean solved = att.length() > 0 && att.getJSONArray(att.length() - 1).toString().equals(secret.toString());
            int rows = att.length();
            prize_level = !solved ? 4 : rows <= 3 ? 1 : rows <= 5 ? 2 : rows <= 8 ? 3 : 4;
            reply.put("attempts", rows);
        } else {
            user_game.put("mv", user_game.optInt("mv") + msg.optInt("moves"));
            prize_level = num_games <= 3 ? num_games : 4;
            reply.put("index", num_games);
        }
        if (play_type != 1) prize_level = 5;
        user_game.put("done", true);
        return reply.put("prize_level", prize_level);
    }
}

/*
 * Stand-in for the community portal: the resident API under s_api_url and the image host under
 * s_images_url, on okhttp's MockWebServer. It keeps its data in memory, starts with one resident
 * account and answers each endpoint from what it holds. The areas' endpoints are in the other
 * classes of this folder, each registered here.
 */
package portal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import okhttp3.MultipartReader;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PortalServer extends Dispatcher {

    public static final String API = "/resident/api/";
    public static final String IMAGES = "/images/";

    /** One API call: its form fields, its files, and whether its session is logged in. */
    public static class Call {
        public final Map<String, String> fields = new HashMap<>();
        public final Map<String, byte[]> files = new HashMap<>();
        public boolean logged;

        public String get(String key) {
            return fields.containsKey(key) ? fields.get(key) : "";
        }

        public int getInt(String key) {
            try {
                return Integer.parseInt(get(key).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    /** Answers a call with the reply's data object. */
    public interface Endpoint {
        JSONObject answer(Call call) throws Exception;
    }

    public final MockWebServer server = new MockWebServer();
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final Set<String> sessions = new HashSet<>();
    /** Served bytes by path below IMAGES, for instance "home/7/gate.png". */
    public final Map<String, byte[]> images = new HashMap<>();
    /** Every API call received, oldest first: the endpoint under "endpoint", then its fields. */
    public final List<Map<String, String>> received = new ArrayList<>();
    /** Endpoints whose next call is answered only once its latch is counted down, as over a slow network. */
    public final Map<String, CountDownLatch> held = new ConcurrentHashMap<>();

    /** The resident's account. */
    public final Map<String, String> record = new HashMap<>();
    public final Map<String, String> data_vars = new HashMap<>();
    public final List<Integer> granted_perms = new ArrayList<>();
    public final List<Integer> permission_list = new ArrayList<>();
    public boolean has_all_perms = true;
    public int live_response_window = 10;
    public String password = "gate-4321";

    public final Session session;
    public final Notifications notifications;
    public final Contacts contacts;
    public final Household household;
    public final Account account;
    public final Visitors visitors;

    public PortalServer() {
        record.put("r_id", "1");
        record.put("r_c_id", "7");
        record.put("r_name", "Ada Lovelace");
        record.put("r_address", "12 Cedar Lane");
        record.put("r_username", "ada");
        record.put("r_primary", "1");
        record.put("rd_list", "1");
        record.put("r_directory", "1");
        record.put("rd_contact", "");
        data_vars.put("country", "US");
        data_vars.put("state", "CA");
        for (int perm : new int[] {300, 400, 600, 700, 800, 900, 1000}) {
            granted_perms.add(perm);
            permission_list.add(perm);
        }

        session = new Session(this);
        notifications = new Notifications(this);
        contacts = new Contacts(this);
        household = new Household(this);
        account = new Account(this);
        visitors = new Visitors(this);
    }

    public PortalServer start() throws IOException {
        server.setDispatcher(this);
        server.start();
        return this;
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    /** The address that takes the place of the real host, without a trailing slash. */
    public String address() {
        String url = server.url("/").toString();
        return url.substring(0, url.length() - 1);
    }

    public void on(String endpoint, Endpoint answer) {
        endpoints.put(endpoint, answer);
    }

    /** The last call received at an endpoint, or null. */
    public Map<String, String> last(String endpoint) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (endpoint.equals(received.get(i).get("endpoint"))) return received.get(i);
        }
        return null;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        try {
            if (path.startsWith(IMAGES)) {
                byte[] image = images.get(path.substring(IMAGES.length()));
                if (image == null) return new MockResponse().setResponseCode(404);
                return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(image));
            }
            if (!path.startsWith(API)) return new MockResponse().setResponseCode(404);
            String name = path.substring(API.length());
            Endpoint endpoint = endpoints.get(name);
            if (endpoint == null) return new MockResponse().setResponseCode(404);

            Call call = parse(request);
            call.logged = sessions.contains(cookie(request.getHeader("Cookie")));
            Map<String, String> log = new HashMap<>(call.fields);
            log.put("endpoint", name);
            synchronized (received) {
                received.add(log);
            }
            CountDownLatch hold = held.remove(name);
            if (hold != null) hold.await();

            MockResponse response = new MockResponse();
            JSONObject data;
            if (!call.logged && !name.equals("process_login") && !name.equals("check_logged")) {
                data = fail("X_LOGIN");
            } else {
                synchronized (this) {
                    data = endpoint.answer(call);
                }
            }
            if (data.has("session")) {
                String id = (String) data.remove("session");
                sessions.add(id);
                response.setHeader("Set-Cookie", "GKXR=" + id + "; path=/");
            }
            JSONObject reply = new JSONObject().put("res", true).put("community_time", time(Calendar.getInstance())).put("data", data);
            return response.setHeader("Content-Type", "application/json").setBody(reply.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return new MockResponse().setResponseCode(500);
        }
    }

    /** A new session that the reply's Set-Cookie hands to the app. */
    JSONObject newSession(JSONObject data) throws JSONException {
        return data.put("session", UUID.randomUUID().toString());
    }

    private static String cookie(String header) {
        if (header == null) return "";
        for (String part : header.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals("GKXR")) return pair[1];
        }
        return "";
    }

    /** The fields and files of a multipart form, as the apps send them. */
    public static Call parse(RecordedRequest request) throws IOException {
        Call call = new Call();
        String type = request.getHeader("Content-Type");
        if (type == null || !type.contains("boundary=")) return call;
        String boundary = type.substring(type.indexOf("boundary=") + 9);
        try (MultipartReader reader = new MultipartReader(request.getBody(), boundary)) {
            MultipartReader.Part part;
            while ((part = reader.nextPart()) != null) {
                String disposition = part.headers().get("Content-Disposition");
                String name = attribute(disposition, "name");
                String file = attribute(disposition, "filename");
                if (file != null) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    bytes.write(part.body().readByteArray());
                    call.files.put(name, bytes.toByteArray());
                    call.fields.put(name + ".filename", file);
                } else {
                    call.fields.put(name, part.body().readUtf8());
                }
            }
        }
        return call;
    }

    private static String attribute(String disposition, String key) {
        for (String part : disposition.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(key)) return pair[1].replaceAll("^\"|\"$", "");
        }
        return null;
    }

    // Reply helpers shared by the areas.

    public static JSONObject ok() throws JSONException {
        return new JSONObject().put("res", true);
    }

    public static JSONObject fail(String msg) throws JSONException {
        return new JSONObject().put("res", false).put("msg", msg);
    }

    /** A time object {Y, M, D, h, m, s}, M counting from 1. */
    public static JSONObject time(Calendar c) throws JSONException {
        return new JSONObject().put("Y", c.get(Calendar.YEAR)).put("M", c.get(Calendar.MONTH) + 1).put("D", c.get(Calendar.DAY_OF_MONTH))
            .put("h", c.get(Calendar.HOUR_OF_DAY)).put("m", c.get(Calendar.MINUTE)).put("s", c.get(Calendar.SECOND));
    }

    /**
     * One page of rows ordered by id, newest first: those below last_id (all when it is 0), at
     * most limit + 1, with count = rows in this page and limit; the extra row tells of a next page.
     */
    public static JSONObject page(List<JSONObject> rows, String id_key, int last_id, int limit, String list_key) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject row : rows) {
            if (out.length() > limit) break;
            if (last_id == 0 || row.getInt(id_key) < last_id) out.put(row);
        }
        return ok().put("count", out.length()).put("limit", limit).put(list_key, out);
    }

    public JSONArray json(List<Integer> list) {
        return new JSONArray(list);
    }
}

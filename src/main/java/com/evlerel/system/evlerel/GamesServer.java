/*
 * Sends multipart form POST requests to the game API and delivers each reply to a callback as a
 * JSONObject on the UI thread. One shared instance, created through getInstance, holds a single
 * OkHttpClient with 60-second timeouts plus cookie, app version, device token and device name
 * values that are added to every request. Both post methods build the form from those fixed fields
 * and the caller's map, enqueue it asynchronously and read the body on the worker thread. They
 * then switch to the activity's UI thread, where httpRequestSuccess or httpRequestError turns the
 * outcome into the {res, msg} shape the callback expects. A 200 reply carrying Set-Cookie replaces
 * the stored cookie for later requests.
 */
package com.evlerel.system.evlerel;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class GamesServer {
    /**
     * The Context given to the first getInstance call must be the App object; it supplies config,
     * shared preferences and the user.
     */
    private App app;

    private OkHttpClient ok_http_client;

    /**
     * Sent as the Cookie header on every request; starts empty and is replaced whole by the
     * Set-Cookie value of a 200 reply.
     */
    private String cookies;
    private String app_version;
    private String device_token;
    private String device_name;

    /**
     * Created once by getInstance and never reset, so later contexts passed to getInstance are
     * ignored.
     */
    private static GamesServer instance = null;

    private GamesServer(Context c) {
        this.app = (App) c;

        this.app_version = BuildConfig.VERSION_NAME;
        this.cookies = "";
        this.device_token = "";

        this.device_name = "";

        // device_name must already be empty here because setDeviceName only appends to it.
        this.setDeviceName();

        this.ok_http_client = new OkHttpClient.Builder()
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    /**
     * synchronized stops two threads that call at the same time from each building an instance;
     * only the first call's Context is used.
     */
    public synchronized static GamesServer getInstance(Context c) {
        if (instance == null) {
            instance = new GamesServer(c);
        }
        return instance;
    }

    public void setCookies(String cookies) {
        this.cookies = cookies;
    }

    /**
     * Read each time a request is built, so only requests started after this call carry the new
     * token.
     */
    public void setDeviceToken(String device_token) {
        this.device_token = device_token;
    }

    /**
     * Joins manufacturer, product and the Bluetooth name setting with hyphens, e.g. "acme", "x1"
     * and "phone" give "acme-x1-phone". Each part has its own try, so a failure skips only that
     * part. A hyphen is added only when something precedes it, so a failed first part leaves no
     * leading hyphen.
     */
    private void setDeviceName() {
        try {
            this.device_name += Build.MANUFACTURER;
        } catch (Throwable e){}
        try {
            if (!this.device_name.equals(""))
                this.device_name += "-";
            this.device_name += Build.PRODUCT;
        } catch (Throwable e){}
        try {
            if (!this.device_name.equals(""))
                this.device_name += "-";
            this.device_name += Settings.Secure.getString(this.app.getContentResolver(), "bluetooth_name");
        } catch (Throwable e){}
    }
  

    public void httpPostRequest(final Activity activity,
                                String uri,
                                HashMap<String, String> request_body,
                                final HttpReplyCallbackInterface callback) {
        // The uri is joined to the configured base with one slash, so a uri that already starts
        // with "/" produces a double slash.
        final String url = this.app.config.get("g_api_url") + "/" + uri;

        final String session_cookie_name = this.app.config.get("session_cookie_name");

        Headers.Builder headers_builder = new Headers.Builder();

        // The stored cookie is sent even when it is empty, as an empty Cookie header.
        headers_builder.add("Cookie", cookies);

        Headers headers = headers_builder.build();

        MultipartBody.Builder multipart_body_builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);

        // These four fields go in before the caller's entries, so a caller key with the same name
        // adds a second part rather than replacing one.
        multipart_body_builder.addFormDataPart("platform", "ANDROID");
        multipart_body_builder.addFormDataPart("app_version", app_version);
        multipart_body_builder.addFormDataPart("device_token", device_token);
        multipart_body_builder.addFormDataPart("device_name", device_name);

        for (Map.Entry<String, String> request_body_item : request_body.entrySet()) {
            multipart_body_builder.addFormDataPart(request_body_item.getKey(), request_body_item.getValue());
        }

        RequestBody multipart_request_body = multipart_body_builder.build();

        Request.Builder request_builder = new Request.Builder();

        request_builder.headers(headers);
        request_builder.url(url);

        request_builder.post(multipart_request_body);

        Request request = request_builder.build();

        Call call = this.ok_http_client.newCall(request);

        try {
            // enqueue runs the call on OkHttp's dispatcher thread, which then calls onFailure or
            // onResponse; both move their work to the activity's UI thread before the callback
            // runs.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            httpRequestError(activity, e, callback);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    // The body is read here, off the UI thread, because reading it is blocking I/O
                    // and it can only be consumed once. A connection that drops while it is read
                    // fails the request as onFailure does.
                    final String response_body;
                    try {
                        response_body = response.body().string();
                    } catch (IOException e) {
                        onFailure(call, e);
                        return;
                    }

                    // Only the already-read string and the Response, used for its code and
                    // headers, cross to the UI thread, so no network I/O happens there.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            httpRequestSuccess(activity, response, response_body, callback);
                        }
                    });
                }
            });
        } catch (Throwable e){}
    }

    /**
     * Follows the same flow as httpPostRequest, plus one part per file: the map key is the form
     * field name and the file's own name is the part's filename.
     */
    public void httpPostRequestFiles(final Activity activity,
                                String uri,
                                HashMap<String, String> request_body,
                                HashMap<String, File> file_request_body,
                                final HttpReplyCallbackInterface callback) {
        final String url = this.app.config.get("g_api_url") + "/" + uri;

        System.out.println(url);

        Headers.Builder headers_builder = new Headers.Builder();

        headers_builder.add("Cookie", cookies);

        Headers headers = headers_builder.build();

        MultipartBody.Builder multipart_body_builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);

        multipart_body_builder.addFormDataPart("platform", "ANDROID");
        multipart_body_builder.addFormDataPart("app_version", app_version);
        multipart_body_builder.addFormDataPart("device_token", device_token);
        multipart_body_builder.addFormDataPart("device_name", device_name);

        for (Map.Entry<String, String> request_body_item : request_body.entrySet()) {
            multipart_body_builder.addFormDataPart(request_body_item.getKey(), request_body_item.getValue());
        }

        for (Map.Entry<String, File> file_request_body_item : file_request_body.entrySet()) {
            multipart_body_builder.addFormDataPart(
                    file_request_body_item.getKey(),
                    file_request_body_item.getValue().getName(),
                RequestBody.create(
                        MediaType.parse(file_request_body_item.getValue().getName()),
                        file_request_body_item.getValue()
                )
            );
        }

        RequestBody multipart_request_body = multipart_body_builder.build();

        Request.Builder request_builder = new Request.Builder();

        request_builder.headers(headers);
        request_builder.url(url);

        request_builder.post(multipart_request_body);

        Request request = request_builder.build();

        Call call = this.ok_http_client.newCall(request);

        try {
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            httpRequestError(activity, e, callback);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    final String response_body;
                    try {
                        response_body = response.body().string();
                    } catch (IOException e) {
                        onFailure(call, e);
                        return;
                    }

                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            httpRequestSuccess(activity, response, response_body, callback);
                        }
                    });
                }
            });
        } catch (Throwable e){}
    }
        
    /**
     * Maps every outcome to one callback call. A non-200 reply gives {res:false} with a generic
     * message. A 200 reply whose JSON has res false gives {res:false} with the server's msg, and
     * one with res true passes the parsed object through. An unparseable body, a missing res, or a
     * false res with no msg gives null.
     */
    private void httpRequestSuccess(Activity activity, Response response, String response_body, HttpReplyCallbackInterface callback) {
         System.out.println("here is the response_body");
         System.out.println(response_body);
         
        if (response.code() == 200) {
            Headers response_headers = response.headers();

            // Headers.get returns the last Set-Cookie line when there are several, and that line
            // becomes the next Cookie header.
            if (response_headers.get("Set-Cookie") != null) {
                String set_cookie = response_headers.get("Set-Cookie");

                this.setCookies(set_cookie);

                SharedPreferences.Editor editor = app.shared_preferences.edit();

                // Persisted under the key that config maps "cookies" to, alongside the in-memory
                // copy set above.
                editor.putString(this.app.config.get("cookies"), set_cookie);
                editor.apply();
            }

            try {
                JSONObject jo = new JSONObject(response_body);

                // getBoolean throws if res is missing or not boolean-like, which ends in the outer
                // catch and a null reply.
                if (!jo.getBoolean("res")) {
                    JSONObject ho = new JSONObject();
                    try {
                        ho.put("res", false);
                        ho.put("msg", jo.getString("msg"));
                        callback.httpReplyReceived(ho);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.httpReplyReceived(null);
                    }
                } else {
                    // A successful reply's community_time updates the shared user before the
                    // callback runs, so the callback already sees the new value.
                    if (jo.has("community_time")) {
                        this.app.user.setCommunityTime(
                                jo.getJSONObject("community_time")
                        );
                    }

                    callback.httpReplyReceived(jo);
                }
            } catch (Throwable e) {
                try {
                    callback.httpReplyReceived(null);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        } else {
            JSONObject ho = new JSONObject();
            try {
                ho.put("res", false);
                ho.put("msg", "Server error, please try again in a while");
                callback.httpReplyReceived(ho);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every network failure gives the caller the same generic message; details of the IOException
     * do not reach the callback.
     */
    private void httpRequestError(Activity activity, IOException e, HttpReplyCallbackInterface callback) {
        JSONObject ho = new JSONObject();
        try {
            ho.put("res", false);
            ho.put("msg", "Server error, please try again in a while");
            callback.httpReplyReceived(ho);
        } catch (Throwable ex){}
    }

    /**
     * Receives either an object that always has res, or null when a 200 reply could not be read.
     * It may throw JSONException, which every call site here catches.
     */
    interface HttpReplyCallbackInterface {
        void httpReplyReceived(JSONObject jo) throws JSONException;
    }
}

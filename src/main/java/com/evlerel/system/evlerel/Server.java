/*
 * Sends multipart form POST requests to the configured API and turns each reply into a JSON object
 * with a res flag, which it passes to the caller's callback on the UI thread. One shared instance,
 * created by getInstance from the App context, holds the OkHttp client, the session cookie and the
 * device fields added to every request. httpPostRequest and httpPostRequestFiles build the request
 * and enqueue it. OkHttp's background callback reads the body, then moves to the activity's UI
 * thread, where httpRequestSuccess or httpRequestError makes the callback call. A Set-Cookie
 * header in a 200 reply replaces the cookie used by all later requests.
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

class Server {

  /**
   * Created on first use by getInstance and then reused, so every caller shares one cookie and one
   * set of device fields.
   */
  private static Server instance;

  private App app;

  /**
   * Sent as the Cookie header of every request; it stays empty until setCookies is called or a 200
   * reply carries Set-Cookie.
   */
  private String cookies;
  private String device_token;
  private String device_name;
  private String app_version;
  private OkHttpClient ok_http_client;

  private Server(Context context) {

    // The cast requires the context to be the App object itself, because app.config,
    // app.shared_preferences and app.user are read through this field later.
    this.app = (App) context;
    this.app_version = BuildConfig.VERSION_NAME;

    this.cookies = "";
    this.device_token = "";
    this.device_name = "";
    // This must run after device_name is set to empty, because setDeviceName appends to that
    // field.
    setDeviceName();

    // The sixty-second write and read timeouts also apply to the file uploads sent by
    // httpPostRequestFiles.
    this.ok_http_client = new OkHttpClient.Builder()
      .writeTimeout(60, TimeUnit.SECONDS)
      .readTimeout(60, TimeUnit.SECONDS)
      .build();
  }

  /**
   * Synchronized so that two threads calling at the same time cannot build two instances; the
   * context is used only on the first call and ignored after that.
   */
  public static synchronized Server getInstance(Context context) {

    if (instance == null) {
      instance = new Server(context);
    }

    return instance;
  }

  public void setCookies(String cookies) {

    this.cookies = cookies;
  }

  public void setDeviceToken(String device_token) {

    this.device_token = device_token;
  }

  /**
   * Joins the manufacturer, the product and the Bluetooth device name with hyphens, so parts X, Y
   * and Z give "X-Y-Z". Each part has its own try, so a lookup that throws drops only that part. A
   * hyphen is added only when earlier text exists, so a failing manufacturer with product Y and
   * name Z gives "Y-Z".
   */
  private void setDeviceName() {

    try {
      this.device_name += Build.MANUFACTURER;
    }
    catch (Throwable th) {
    }

    try {
      if (!this.device_name.equals("")) { // Skip the separator if no previous part is set
        this.device_name += "-";
      }
      this.device_name += Build.PRODUCT;
    }
    catch (Throwable th) {
    }

    try {
      if (!this.device_name.equals("")) {
        this.device_name += "-";
      }
      this.device_name += Settings.Secure.getString(app.getContentResolver(), "bluetooth_name");

    }
    catch (Throwable th) {
    }
  }

  public void httpPostRequest(final Activity activity, String endpoint, HashMap<String, String> requestData, final HttpReplyCallbackInterface callback) {

    // The endpoint is joined to the configured base with one slash, so base B and endpoint
    // get_settings give B/get_settings.
    String url = app.config.get("s_api_url") + "/" + endpoint;

    Headers.Builder headers_builder = new Headers.Builder();
    headers_builder.add("Cookie", this.cookies);
    Headers headers = headers_builder.build();

    MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

    // Add default parameters
    requestBodyBuilder.addFormDataPart("platform", "ANDROID");
    // These four fields go out with every request, so a call with an empty requestData, such as
    // get_settings, still identifies the platform, version and device.
    requestBodyBuilder.addFormDataPart("app_version", this.app_version);
    requestBodyBuilder.addFormDataPart("device_token", this.device_token);
    requestBodyBuilder.addFormDataPart("device_name", this.device_name);

    // Add custom parameters
    for (Map.Entry<String, String> param : requestData.entrySet()) {
      // A key that matches a default field adds a second part with that name; it does not replace
      // the first one.
      requestBodyBuilder.addFormDataPart(param.getKey(), param.getValue());
    }

    Request.Builder request_builder = new Request.Builder();
    request_builder.headers(headers);
    request_builder.url(url);
    request_builder.post(requestBodyBuilder.build());
    Request request = request_builder.build();

    Call call = this.ok_http_client.newCall(request);
    try {
      // enqueue returns at once; OkHttp runs the call on its own thread and calls onFailure or
      // onResponse on that thread.
      call.enqueue(new Callback() {

        public void onFailure(Call call, final IOException e) {

          activity.runOnUiThread(new Runnable() {

            public void run() {

              httpRequestError(activity, e, callback);
            }
          });
        }

        public void onResponse(Call call, Response response) throws IOException {

          // The body is read here, on the background thread, because reading it is network I/O
          // that Android does not allow on the UI thread; only the finished string is passed
          // across.
          final String body = response.body().string();

          // Both outcomes move to the UI thread, so callbacks can update views directly.
          activity.runOnUiThread(new Runnable() {

            public void run() {

              httpRequestSuccess(activity, response, body, callback);
            }
          });
        }
      });
    }
    catch (Throwable th) {
    }
  }

  public void httpPostRequestFiles(final Activity activity, String endpoint, HashMap<String, String> requestData, HashMap<String, File> files, final HttpReplyCallbackInterface callback) {

    String url = app.config.get("s_api_url") + "/" + endpoint;

    Headers.Builder headers_builder = new Headers.Builder();
    headers_builder.add("Cookie", this.cookies);
    Headers headers = headers_builder.build();

    MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

    // Add default parameters
    requestBodyBuilder.addFormDataPart("platform", "ANDROID");
    requestBodyBuilder.addFormDataPart("app_version", this.app_version);
    requestBodyBuilder.addFormDataPart("device_token", this.device_token);
    requestBodyBuilder.addFormDataPart("device_name", this.device_name);

    // Add custom parameters
    for (Map.Entry<String, String> param : requestData.entrySet()) {
      requestBodyBuilder.addFormDataPart(param.getKey(), param.getValue());
    }

    // Add files
    for (Map.Entry<String, File> file : files.entrySet()) {
      // Each file becomes its own part, named by its map key, with the file's own name as the
      // part's filename; its contents are read from disk when the request is written.
      requestBodyBuilder.addFormDataPart(file.getKey(), file.getValue().getName(), RequestBody.create(MediaType.parse(file.getValue().getName()), file.getValue()));
    }

    Request.Builder request_builder = new Request.Builder();
    request_builder.headers(headers);
    request_builder.url(url);
    request_builder.post(requestBodyBuilder.build());
    Request request = request_builder.build();

    Call call = this.ok_http_client.newCall(request);
    try {
      call.enqueue(new Callback() {

        public void onFailure(Call call, final IOException e) {

          activity.runOnUiThread(new Runnable() {

            public void run() {

              httpRequestError(activity, e, callback);
            }
          });
        }

        public void onResponse(Call call, Response response) throws IOException {

          final String body = response.body().string();

          activity.runOnUiThread(new Runnable() {

            public void run() {

              httpRequestSuccess(activity, response, body, callback);
            }
          });
        }
      });
    }
    catch (Throwable th) {
    }
  }

  /**
   * A non-200 status becomes {res:false, msg:...}. Otherwise any Set-Cookie is stored first, and
   * only then is the body parsed. A body that cannot be parsed, or lacks res or data, reaches the
   * callback as the same server error; a callback that throws is swallowed and not called again.
   */
  private void httpRequestSuccess(Activity activity, Response response, String body, HttpReplyCallbackInterface callback) {

    if (response.code() != 200) {

      JSONObject reply_data = new JSONObject();
      try {

        reply_data.put("res", false);
        reply_data.put("msg", "Server error, please try again in a while");
        callback.httpReplyReceived(reply_data);
      }
      catch (JSONException e) {

        e.printStackTrace();
      }

      return;
    }

    Headers response_headers = response.headers();
    // Only one Set-Cookie value is read, and it replaces the whole stored cookie string instead of
    // merging with it.
    if (response_headers.get("Set-Cookie") != null) {

      String cookies = response_headers.get("Set-Cookie");
      setCookies(cookies);

      SharedPreferences.Editor entry = app.shared_preferences.edit();
      // The preference key is itself looked up in app.config under "cookies".
      entry.putString(app.config.get("cookies"), cookies);
      entry.apply();
    }

    // Set just before a callback runs, so the catch below reports a server error only when parsing
    // fails, not when the callback throws.
    boolean understood = false;
    try {

      JSONObject reply_data = new JSONObject(body);
      if (!reply_data.getBoolean("res")) {

        understood = true;
        JSONObject error_data = new JSONObject();
        try {
          error_data.put("res", false);
          // Only msg is copied; any other fields of a top-level failure reply are dropped.
          error_data.put("msg", reply_data.getString("msg"));
          callback.httpReplyReceived(error_data);
        }
        catch (JSONException e) {

          e.printStackTrace();
        }

        return;
      }
      else {

        // community_time is applied before data is checked, so app.user is updated even when
        // data.res turns out false.
        if (reply_data.has("community_time")) {

          app.user.setCommunityTime(reply_data.getJSONObject("community_time"));
        }

        JSONObject data = reply_data.getJSONObject("data");
        if (!data.getBoolean("res")) {

          String msg = data.getString("msg");
          understood = true;
          // X_LOGIN sends the user to the login screen and does not call the callback, so the
          // caller gets no reply; this branch requires the activity to be a MainActivity.
          if (msg.equals("X_LOGIN")) {
            ( (MainActivity) activity ).goToLogin();
          }
          else {
            // Other data-level failures pass the whole reply, whose top-level res is true, so
            // callers must check data.res themselves.
            callback.httpReplyReceived(reply_data);
          }
        }
        else {

          understood = true;
          callback.httpReplyReceived(reply_data);
        }
      }
    }
    catch (Throwable th) {
      if (!understood) httpRequestError(activity, null, callback);
    }
  }

  /**
   * The IOException is not used: every transport failure and every unreadable reply gets the same
   * generic message.
   */
  private void httpRequestError(Activity activity, IOException e, HttpReplyCallbackInterface callback) {

    JSONObject reply_data = new JSONObject();
    try {

      reply_data.put("res", false);
      reply_data.put("msg", "Server error, please try again in a while");
      callback.httpReplyReceived(reply_data);
    }
    catch (Throwable th) {
    }
  }

  interface HttpReplyCallbackInterface {
    /**
     * Declared to throw JSONException so implementations can call the throwing JSON getters
     * directly; Server catches what they throw.
     */
    void httpReplyReceived(JSONObject reply) throws JSONException;
  }
}

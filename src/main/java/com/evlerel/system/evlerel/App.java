/*
 * Holds process-wide state for the app: a string config map of service URLs and cookie keys, the
 * logged-in user and game data objects, and the two server clients. onCreate fills config before
 * it creates Server and GamesServer, because both clients are built from this App. It then seeds
 * both clients with the cookie string read from shared preferences, under the key stored at config
 * "cookies". Process lifecycle events are observed, and pause and resume are passed on to the
 * current activity when it is a GamesActivity. setDeviceToken pushes one token to both clients, so
 * onCreate must have run first.
 */
package com.evlerel.system.evlerel;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.util.HashMap;

public class App extends Application implements LifecycleObserver {

    /**
     * Other classes read these entries by key; every value is set in onCreate, so a read before
     * that returns null.
     */
    public HashMap<String,String> config = new HashMap<>();

    public SharedPreferences shared_preferences;

    private String device_token;

    private boolean PRODUCTION;

    /**
     * Reset to null in onCreate; the pause and resume handlers read it to reach a GamesActivity.
     */
    public Activity current_activity;

    public User user = new User();

    public StaticData static_data = new StaticData();

    public GamesUser games_user = new GamesUser();

    public Server server;

    public GamesServer games_server;

    public void onCreate(){
        super.onCreate();

        current_activity = null;

        // Registers for foreground and background changes of the whole process, not of single
        // activities.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        PRODUCTION = false;

        shared_preferences = getSharedPreferences("GKPREF", MODE_PRIVATE);

        config.put("s_api_url", "https://portal.example/resident/api");
        config.put("s_static_url", "https://portal.example/static");
        config.put("s_images_url", "https://portal.example/images");

        // With PRODUCTION set to false just above, the second branch runs and its games_dev API
        // and socket paths are used; the static, images and photos paths are the same in both
        // branches.
        if(PRODUCTION){

            config.put("g_api_url", "https://portal.example/games/resident/api");
            config.put("g_static_url", "https://portal.example/games/static");
            config.put("g_images_url", "https://portal.example/games/images");
            config.put("g_photos_url", "https://portal.example/games/photos");

            config.put("g_ws_url", "https://portal.example/games/wss/resident");

        } else {

            config.put("g_api_url", "https://portal.example/games_dev/resident/api");
            config.put("g_static_url", "https://portal.example/games/static");
            config.put("g_images_url", "https://portal.example/games/images");
            config.put("g_photos_url", "https://portal.example/games/photos");

            config.put("g_ws_url", "https://portal.example/games_dev/wss/resident");

        }

        config.put("session_cookie_name", "GKXR");

        config.put("cookies", "GKCOOKIES");

        // The clients are obtained only after config is filled, as each is given this App.
        server = Server.getInstance(this);

        games_server = GamesServer.getInstance(this);

        // READ COOKIES
        server.setCookies(shared_preferences.getString(config.get("cookies"), ""));
        // Both clients start with the same stored cookie string, or an empty string when none has
        // been saved yet.
        games_server.setCookies(shared_preferences.getString(config.get("cookies"), ""));

    }

    public void setDeviceToken(String dt){

        device_token = dt;

        server.setDeviceToken(device_token);
        games_server.setDeviceToken(device_token);
    }



    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void eventOnStart() {
        System.out.println("*********************************************START*******************************************");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void eventOnPause() {
        System.out.println("*********************************************PAUSE*******************************************");
        System.out.println(current_activity.getClass().getName());
        // Only a GamesActivity is told about the pause; any other activity is ignored.
        if(current_activity instanceof GamesActivity) ((GamesActivity)current_activity).appPaused();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void eventOnResume() {
        System.out.println("*********************************************RESUME*******************************************");
        if(current_activity instanceof GamesActivity) ((GamesActivity)current_activity).appResumed();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void eventOnStop() {
        System.out.println("*********************************************STOP*******************************************");
    }


    public static void hideKeyboard(Activity activity)
    {
        InputMethodManager imm =  (InputMethodManager)activity.getSystemService(INPUT_METHOD_SERVICE);
        View v = activity.getCurrentFocus();
        // When nothing has focus, a new unattached View is used so that getWindowToken is not
        // called on null.
        if(v==null) v=new View(activity);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Lets a caller ask its host to switch to a fragment named by a string.
     */
    public interface FragmentSwitcher {
        void setFragment(String f);
    }

}

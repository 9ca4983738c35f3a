/*
 * An activity that runs the games screens. It stacks fragments in one content frame under a back
 * stack and switches between them from the bottom navigation. It also routes every event of a
 * shared WSocket instance into its socket methods. Outgoing requests get the user's ident and,
 * optionally, a random reply key mapped to a callback; replies carrying that key are dispatched
 * back on the UI thread. A request that cannot be sent is held and resent when the socket opens,
 * and an overlay shows connection state and reconnect countdowns. The activity also shows a timed
 * notification banner and a confetti and trophy congratulations screen.
 */
package com.evlerel.system.evlerel;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import nl.dionsegijn.konfetti.KonfettiView;
import nl.dionsegijn.konfetti.ParticleSystem;
import nl.dionsegijn.konfetti.listeners.OnParticleSystemUpdateListener;
import nl.dionsegijn.konfetti.models.Shape;
import nl.dionsegijn.konfetti.models.Size;

import okhttp3.Response;
import okhttp3.WebSocket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the overlay's positive button (registered in
 * overlayShowPositiveButton), and onClick forwards taps to overlay_callback.
 */
public class GamesActivity extends AppCompatActivity implements App.FragmentSwitcher, View.OnClickListener {

    /**
     * Static, and fetched with WSocket.getInstance in onCreate; each onCreate passes it a fresh
     * callback set that forwards into this instance's socket methods.
     */
    private static WSocket wsocket;
    Fragment selected_fragment = null;


    /**
     * Receives the complete reply object for one request; socketTextMessage invokes it on the UI
     * thread, at most once per reply key.
     */
    interface GamesCallbackInterface {
        void MsgCallBack(JSONObject data);
    }

    private App app;

    public SharedPreferences shared_preferences;

    private FragmentManager fm;
    private HashMap<String, Fragment> fragments;
    /**
     * Maps each 10-character mcb key sent by socketSendMessage to its callback; socketTextMessage
     * removes the entry when the reply arrives, and a concurrent map lets these two run on
     * different threads.
     */
    private ConcurrentHashMap<String, GamesCallbackInterface> callbacks;
    /**
     * Holds only the most recent request that could not be sent, so a newer unsent request
     * replaces an older one; socketOpened resends it and a successful send clears both fields.
     */
    private JSONObject last_req_params;
    private GamesCallbackInterface last_req_callback;
    private BottomNavigationView navigation;
    private LinearLayout container;



    private TextView notification_banner;


    private ConstraintLayout overlay_layout;
    private TextView overlay_msg;
    private Button overlay_positive_btn;
    private Button overlay_negative_btn;
    private GamesOverlayCallback overlay_callback;
    private boolean overlay_visible;


    private ConstraintLayout congrats_layout;
    private KonfettiView congrats_confetti;
    private ImageView congrats_trophy;
    private TextView congrats_title;
    private TextView congrats_subtitle;


    /**
     * The 62-character pool from which generateRandomAlphaNum draws each reply-key character.
     */
    private String alphanum = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * Filled in onCreate and public for fragments to read; game_difficulties maps each game type
     * to its allowed difficulty numbers, for example type 2 allows only 2 and 3.
     */
    public ArrayList<Integer> game_types;
    public HashMap<Integer, ArrayList<Integer>> game_difficulties;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application object is cast to App, which supplies the config, its own preferences,
        // the current games user and the current_activity slot used below.
        app = (App) getApplicationContext();

        // A separate preference file from app.shared_preferences, which onCreate uses for the
        // cookies.
        shared_preferences = getSharedPreferences("GKPREF", Context.MODE_PRIVATE);

        setContentView(R.layout.activity_games);

        fragments = new HashMap<>();
        callbacks = new ConcurrentHashMap<>();

        fm = getSupportFragmentManager();

        notification_banner = (TextView)findViewById(R.id.notification_banner);

        overlay_layout = (ConstraintLayout) findViewById(R.id.overlay_layout);
        overlay_msg = (TextView) findViewById(R.id.overlay_msg);
        overlay_positive_btn = (Button) findViewById(R.id.overlay_positive_btn);
        overlay_negative_btn = (Button) findViewById(R.id.overlay_negative_btn);
        overlay_visible = false;

        congrats_layout = (ConstraintLayout) findViewById(R.id.congrats_layout);
        congrats_confetti = findViewById(R.id.congrats_confetti);
        congrats_trophy = findViewById(R.id.congrats_trophy);
        congrats_title = findViewById(R.id.congrats_title);
        congrats_subtitle = findViewById(R.id.congrats_subtitle);

        game_types = new ArrayList<>();

        game_types.add(1);
        game_types.add(2);
        game_types.add(3);
        game_types.add(4);

        game_difficulties = new HashMap<>();


        game_difficulties.put(1, new ArrayList<Integer>(Arrays.asList(1,2,3)));
        game_difficulties.put(2, new ArrayList<Integer>(Arrays.asList(2,3)));
        game_difficulties.put(3, new ArrayList<Integer>(Arrays.asList(2,3,5)));
        game_difficulties.put(4, new ArrayList<Integer>(Arrays.asList(1,2,3,5)));


        container = (LinearLayout) findViewById(R.id.container);

        navigation = (BottomNavigationView) findViewById(R.id.games_bottom_navigator);

        // Hide the bottom navigation while the keyboard shrinks the layout
        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
            @Override
            public void onGlobalLayout(){
                // Runs on every layout pass and compares the container with the full display
                // height. With a 2000 px display, a container under 1600 px hides the navigation,
                // and 1600 px or more shows it again, sliding up from its own height over 500 ms.
                // The visibility checks stop the animation restarting on every pass.
                int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
                if((screenHeight-400) > container.getMeasuredHeight()){
                    if(navigation.getVisibility() == View.VISIBLE){
                        navigation.setVisibility(View.GONE);
                    }
                }
                else{
                    if(navigation.getVisibility() == View.GONE){
                        navigation.setVisibility(View.VISIBLE);
                        TranslateAnimation anim = new TranslateAnimation(0,0,navigation.getHeight(), 0);
                        anim.setDuration(500);
                        navigation.startAnimation(anim);
                    }
                }
            }
        });

        navigation = (BottomNavigationView) findViewById(R.id.games_bottom_navigator);
        // Only nav_main and nav_profile switch fragments; the bell and chat items just log.
        // Returning true keeps the tapped item shown as selected.
        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.nav_main:
                        setFragment("main");
                        break;
                    case R.id.nav_bell:
                        System.out.println("nav bell");
                        break;
                    case R.id.nav_chat:
                        System.out.println("nav chat");
                        break;
                    case R.id.nav_profile:
                        setFragment("my_profile");
                        break;
                }
                return true;
            }
        });


        // Each socket event, which may arrive off the UI thread, is forwarded unchanged to the
        // matching socket method below; those methods post any view work through runOnUiThread.
        wsocket = WSocket.getInstance(app);
        wsocket.setCallBacks(new WSocket.CallbackInterface() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                socketOpened(webSocket, response);
            }

            @Override
            public void onTextMessage(WebSocket webSocket, String text) {
                socketTextMessage(webSocket, text);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                socketClosing(webSocket, code, reason);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                socketClosed(webSocket, code, reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                socketFailure(webSocket, t, response);
            }

            @Override
            public void onConnectTick(long millisUntilFinished) {
                socketConnectTimerTick(millisUntilFinished);
            }

        });
        // Cookies are read from the app preferences under the key named by the config entry
        // "cookies", with an empty string when nothing is stored.
        wsocket.setCookies(app.shared_preferences.getString(app.config.get("cookies"), ""));

        // The first setFragment call puts "main" at back stack index 0, which setFragment's
        // popping loop never removes.
        setFragment("main");

    }

    @Override
    public void onStart() {
        super.onStart();
        System.out.println("In the onStart() event");
        connect();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        System.out.println("In the onRestart() event");
    }

    @Override
    public void onResume() {
        super.onResume();
        app.current_activity = this;
        System.out.println("In the onResume() event");
    }

    @Override
    public void onPause() {
        super.onPause();
        System.out.println("In the onPause() event");
    }

    @Override
    public void onStop() {
        super.onStop();
        System.out.println("In the onStop() event");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.out.println("In the onDestroy() event");
        // disconnect cancels the socket's connect countdown before closing the socket.
        disconnect();
        finish();
    }


    public void exitGaming(){
        finish();
    }


    public void appPaused(){
        disconnect();
    }

    public void appResumed(){
        System.out.println("calling appresumed in GamesActivity");
        connect();
    }

    public void connect(){
        // The overlay is shown before the connect starts, so it is already up if the socket opens
        // at once and socketOpened hides it.
        showOverlay(getString(R.string.socket_connecting));
        wsocket.connect();
    }

    public void disconnect(){
        wsocket.cancelConnectTimer();
        wsocket.disconnect();
    }


    /**
     * Unlike setFragment, this always adds a new entry, even when the tag is already present, and
     * does not cache the fragment in fragments.
     */
    public void pushFragment(Fragment fragment, String name) {
        selected_fragment = fragment;

        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(R.id.content_frame, selected_fragment, name);
        transaction.addToBackStack(name);
        transaction.commit();
    }

    @Override
    public void setFragment(String name) {
        // If a fragment with this tag is already added, entries above it are popped instead of
        // adding a second copy. Index 0, the bottom entry, is never popped. Each pop removes the
        // top entry, so the popping stops at the target's entry.
        if(fm.findFragmentByTag(name) != null){
            for (int i = fm.getBackStackEntryCount() - 1; i>0 ; i--) {
                if(fm.getBackStackEntryAt(i).getName().equals(name))
                    break;
                fm.popBackStackImmediate();
            }
            return;
        }
        // A name reaches this point after its entry has been popped off the stack. The cached
        // instance is then added again rather than rebuilt, so each name keeps one fragment object
        // for the activity's life.
        if(fragments.containsKey(name)){
            selected_fragment = fragments.get(name);
        }
        else{
            switch(name){
                case "main":
                    selected_fragment = GamesMainFragment.newInstance();
                    fragments.put(name, selected_fragment);
                    break;
                case "my_profile":
                    selected_fragment = GamesProfileEditFragment.newInstance();
                    fragments.put(name, selected_fragment);
                    break;
            }
        }
        // Fragments are added, not replaced, so earlier ones stay in content_frame beneath. Each
        // gets a back stack entry named after its tag, which the loop above matches by name.
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(R.id.content_frame, selected_fragment, name);
        transaction.addToBackStack(name);
        transaction.commit();
    }




    public boolean isConnected(){
        return wsocket.isConnected();
    }

    /**
     * The held request is resent before the overlay is hidden; when the send succeeds,
     * socketSendMessage clears the held fields.
     */
    public void socketOpened(WebSocket webSocket, Response response) {
        System.out.println("socket opened");
        System.out.println(response);
        if(last_req_params != null){
            socketSendMessage(last_req_params, last_req_callback);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideOverlay();
            }
        });

    }

    /**
     * The message kind is chosen by the first key found, in the order ident, mcb, res, so a
     * message carrying both ident and mcb is treated only as an ident message. A malformed message
     * or a missing field throws JSONException, which is printed, and the message is then ignored.
     */
    public void socketTextMessage(WebSocket webSocket, String in_msg) {
        System.out.println("socket message received");
        System.out.println(in_msg);
        try {
            JSONObject obj = new JSONObject(in_msg);
            if(obj.has("ident")){
                // The stored ident is what socketSendMessage adds to every later request.
                app.games_user.setIdent(obj.getString("ident"));
                app.games_user.setProfile(obj.getJSONObject("record"));
                ready();
            }
            else if(obj.has("mcb")){
                // Replies whose key has no registered callback are dropped silently. The callback
                // runs on the UI thread because fragments update views from it, and is removed
                // here, as each request gets one reply.
                String mcb = obj.getString("mcb");
                if(callbacks.containsKey(mcb)) {
                    GamesCallbackInterface callback = callbacks.remove(mcb);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.MsgCallBack(obj);
                        }
                    });
                }
            }
            else if(obj.has("res")){
                // Only a false res with msg "X_ALT" is acted on; other res messages are ignored.
                // Marking the socket stopped first makes socketClosed and socketFailure skip their
                // reconnect. The button is set up before showOverlay because showOverlay leaves
                // the buttons as they are. Its negative handler does nothing.
                if(!obj.getBoolean("res")){
                    if(obj.getString("msg").equals("X_ALT")) {
                        wsocket.setStopped();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                overlayShowPositiveButton(getString(R.string.games_exit));
                                overlay_callback = new GamesOverlayCallback() {
                                    public void positive() {
                                        exitGaming();
                                    }

                                    public void negative() {

                                    }
                                };
                                showOverlay(getString(R.string.games_connection_rejected_alt));
                            }
                        });
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    public void socketClosing(WebSocket webSocket, int code, String reason) {
        System.out.println("SOCKETCLOSING in GamesActivity");
    }

    /**
     * isStopped is checked on the socket thread and again on the UI thread, so a stop recorded
     * between posting and running still prevents the reconnect.
     */
    public void socketClosed(WebSocket webSocket, int code, String reason){
        System.out.println("SOCKETCLOSED in GamesActivity");
        if(!wsocket.isStopped()) {

            runOnUiThread(new Runnable() {
                public void run() {
                    showOverlay(getString(R.string.socket_disconnected));
                    System.out.println("here is the value of isstopped");

                    System.out.println(wsocket.isStopped());

                    if (!wsocket.isStopped()) {
                        wsocket.connect();
                    }
                }
            });
        }
    }



    public void ready(){
        System.out.println("calling ready in GamesActivity");
        if(selected_fragment instanceof GamesMainFragment){
        }
    }



    /**
     * Unlike socketClosed, this shows the disconnected overlay even when the socket is stopped;
     * only the reconnect depends on isStopped.
     */
    public void socketFailure(WebSocket webSocket, Throwable t,
                              Response response) {
        System.out.println("calling socketFailure in GamesActivity");
        System.out.println(t);
        System.out.println(response);
        runOnUiThread(new Runnable() {
            public void run() {
                showOverlay(getString(R.string.socket_disconnected));
                if (!wsocket.isStopped()) {
                    wsocket.connect();
                }
            }
        });
    }

    public void socketConnectTimerTick(long millisUntilFinished){
        runOnUiThread(new Runnable() {
            public void run() {
                // Adding 500 before dividing rounds to the nearest second: 2400 ms shows 2 and
                // 2600 ms shows 3.
                int seconds = (int) ((millisUntilFinished + 500) / 1000);
                overlay_msg.setText(getString(R.string.socket_reconnecting_in, seconds));
            }
        });
    }


    /**
     * Synchronized so two senders cannot interleave their updates to the held-request fields. The
     * passed object is modified in place, gaining ident and, with a callback, mcb. The callback is
     * registered before the connection check, so a held request keeps a pending entry. When
     * socketOpened resends it, a new key is generated and overwrites the mcb field. Returns true
     * only after a successful send; a JSONException returns false without holding the request.
     */
    public synchronized boolean socketSendMessage(JSONObject req, GamesCallbackInterface callback) {
        try {
            System.out.println("in try");
            req.put("ident", app.games_user.getIdent());
            if(callback != null){
                String mcb;
                // Each key has 10 characters drawn from 62, so two live callbacks sharing a key is
                // unlikely but not excluded; a clash replaces the earlier callback. An entry is
                // removed when its reply arrives.
                mcb = generateRandomAlphaNum(10);
                callbacks.put(mcb, callback);
                req.put("mcb", mcb);
            }
            String msg = req.toString();
            //checks if there is no connection
            if(!wsocket.isConnected()) {
                last_req_params = req;
                last_req_callback = callback;
                return false;
            }
            if(!wsocket.sendMessage(msg)){
                last_req_params = req;
                last_req_callback = callback;
                return false;
            }
            last_req_params = null;
            last_req_callback = null;
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }



    private String generateRandomAlphaNum(int strlen)
    {
        // A new Random on each call; each of the strlen characters is picked uniformly from
        // alphanum, and strlen 0 gives an empty string.
        Random rnd = new Random();
        StringBuilder sb = new StringBuilder(strlen);
        for (int i = 0; i < strlen; i++)
            sb.append(alphanum.charAt(rnd.nextInt(alphanum.length())));
        return sb.toString();
    }

    public void popBackStackImmediate() {
        // Get the current FragmentManager and use popBackStackImmediate()
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Unlike setFragment's loop, this can pop the bottom entry too; with an empty stack
        // nothing is popped.
        fragmentManager.popBackStackImmediate();

        // Look up the fragment now on top of the back stack
        if (fragmentManager.getBackStackEntryCount() > 0) {
            Fragment currentFragment = fragmentManager.findFragmentByTag(
                    fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName());
        }
    }

    /**
     * The overlay buttons are not touched here, so a button shown earlier stays visible until
     * hideOverlay.
     */
    public void showOverlay(String msg){
        overlay_visible = true;
        overlay_msg.setText(msg);
        overlay_layout.setVisibility(View.VISIBLE);
    }

    /**
     * Both buttons are reset to INVISIBLE, but overlay_callback is kept and runs again if a button
     * is later shown and tapped.
     */
    public void hideOverlay(){
        overlay_visible = false;
        overlay_msg.setText("");
        overlay_positive_btn.setVisibility(View.INVISIBLE);
        overlay_negative_btn.setVisibility(View.INVISIBLE);
        overlay_layout.setVisibility(View.GONE);
    }

    public void overlayShowPositiveButton(String btn_text){
        overlay_positive_btn.setOnClickListener(this);
        overlay_positive_btn.setText(btn_text);
        overlay_positive_btn.setVisibility(View.VISIBLE);
    }

    public void showNotificationBanner(String type, String msg){
        // Must be called on the UI thread because it updates views directly, and type must be
        // non-null; any type other than "error" gets the success color.
        if(type.equals("error")){
            notification_banner.setBackgroundColor(getResources().getColor(R.color.notification_banner_error));
        }
        else{
            notification_banner.setBackgroundColor(getResources().getColor(R.color.notification_banner_success));
        }
        notification_banner.setText(msg);
        notification_banner.setAlpha(0f);
        notification_banner.setVisibility(View.VISIBLE);
        notification_banner.animate().alpha(1f).setDuration(500);


        // The fade-in takes 500 ms, and 2000 ms after this call a Timer thread calls
        // hideNotificationBanner, which posts a 1000 ms fade-out and then sets the banner GONE.
        // Each call starts its own Timer and none is cancelled, so a banner shown less than 2 s
        // after another starts fading when the earlier timer fires.
        TimerTask task = new TimerTask() {
            public void run() {
                hideNotificationBanner();
            }
        };
        Timer timer = new Timer();
        timer.schedule(task, 2000L);
    }
    private void hideNotificationBanner(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notification_banner.animate().alpha(0f).setDuration(1000).withEndAction(new Runnable() {
                    public void run() {
                        notification_banner.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    /**
     * Picks the look from type. Type 0 shows only the calculating subtitle. Type 1 is gold with
     * 300 particles and one of four titles named game_congrats_title_1_1 to _4, found by name.
     * Type 2 is silver with 200 particles, and type 3 is blue with the default 100. Type 4 is
     * white with 10 particles, no trophy and no subtitle. Type 5 is white with no trophy and 0
     * particles. Any other type shows no trophy, no confetti and null texts. Types 0 and default
     * keep color 0, which is fully transparent.
     */
    public void startCongrats(int type, String second_text){
        String text = null;
        String subtext = null;
        int trophy_visible = 1;
        int particle_num = 100;
        int color = 0;
        int confetti_visible = 1;
        switch(type){
            case 0:
                text = null;
                subtext = getString(R.string.game_congrats_subtitle_calculating);
                trophy_visible = 0;
                confetti_visible = 0;
                break;
            case 1:
                particle_num = 300;
                color = getResources().getColor(R.color.games_trophy_gold);
                Random r = new Random();
                int x = r.nextInt(4)+1;
                text = getString(getResources().getIdentifier("game_congrats_title_1_"+String.valueOf(x), "string", app.getPackageName()));
                subtext = second_text;
                break;
            case 2:
                particle_num = 200;

                color = getResources().getColor(R.color.games_trophy_silver);
                text = getString(R.string.game_congrats_title_2_1);
                subtext = second_text;

                break;
            case 3:
                color = getResources().getColor(R.color.games_trophy_blue);
                text = getString(R.string.game_congrats_title_3_1);
                subtext = second_text;
                break;
            case 4:
                particle_num = 10;
                color = getResources().getColor(R.color.games_trophy_white);
                trophy_visible = 0;
                text = getString(R.string.game_congrats_title_4_1);
                subtext = null;
                break;
            case 5:
                color = getResources().getColor(R.color.games_trophy_white);
                trophy_visible = 0;
                particle_num = 0;
                text = getString(R.string.game_congrats_title_5_1);
                subtext = second_text;
                break;
            default:
                trophy_visible = 0;
                confetti_visible = 0;
                break;
        }
        // congrats_layout is hidden again only by confettiEnded, so it stays visible for types
        // that start no confetti.
        congrats_layout.setVisibility(View.VISIBLE);
        if(confetti_visible == 1) {
            // Particles are emitted along a line just above the view, reaching 50 px past each
            // side, in all directions. They stream at particle_num per second for 5000 ms, and
            // each lives 2000 ms.
            congrats_confetti.build()
                    .addColors(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.WHITE, Color.MAGENTA)
                    .setDirection(0.0, 359.0)
                    .setSpeed(1f, 5f)
                    .setFadeOutEnabled(true)
                    .setTimeToLive(2000L)
                    .addShapes(Shape.Square.INSTANCE, Shape.Circle.INSTANCE)
                    .addSizes(new Size(12, 5f))
                    .setPosition(-50f, congrats_confetti.getWidth() + 50f, -50f, -50f)
                    .streamFor(particle_num, 5000L);
            // The listener is set on each call; when a particle system ends, confettiEnded clears
            // the view and hides the screen.
            congrats_confetti.setOnParticleSystemUpdateListener(new OnParticleSystemUpdateListener() {
                @Override
                public void onParticleSystemStarted(KonfettiView party, ParticleSystem system, int activeSystems) {
                    System.out.println("here is the vlue of i");
                    System.out.println(activeSystems);
                }

                @Override
                public void onParticleSystemEnded(KonfettiView party, ParticleSystem system, int activeSystems) {
                    confettiEnded();
                }
            });
        }
        if(trophy_visible == 1) {
            // SRC_IN replaces the trophy image's colors with the chosen color while keeping its
            // shape.
            congrats_trophy.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            congrats_trophy.setVisibility(View.VISIBLE);
        }
        else {
            congrats_trophy.setVisibility(View.GONE);
        }
        congrats_title.setText(text);
        congrats_subtitle.setText(subtext);
        congrats_title.setTextColor(color);
    }

    private void confettiEnded(){
        // Reset clears the particle systems before the whole congratulations screen is hidden.
        congrats_confetti.reset();
        congrats_layout.setVisibility(View.GONE);
    }

    interface GamesOverlayCallback {
        void positive();
        void negative();
    }

    @Override
    public void onClick(View v) {
        // Taps reach overlay_callback only if one has been set; with none set, a tap does nothing.
        if(v == overlay_positive_btn){
            if(overlay_callback != null){
                overlay_callback.positive();
            }
        }
        else if(v == overlay_negative_btn){
            if(overlay_callback != null){
                overlay_callback.negative();
            }
        }
    }
}

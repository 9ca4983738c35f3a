/*
 * Keeps one OkHttp websocket at a time and relays its events to the single registered
 * CallbackInterface, tracking connected, stopped and reconnecting flags. connect chooses between
 * opening at once and a timed retry. open builds the request with the stored cookies and installs
 * a listener. ended retires the current socket when it closes or fails, so the next connect can
 * proceed. disconnect clears the socket before its late events arrive, so those events are
 * dropped. setCallBacks and setCookies must precede connect, since open reads the cookies and
 * every event goes to callbacks.
 */
package com.evlerel.system.evlerel;

import android.os.CountDownTimer;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Process-wide singleton holding the games websocket at config "g_ws_url". The first connect
 * opens at once; a connect after a close or failure waits out a countdown, reported through
 * onConnectTick. A stopped socket is one closed on purpose, which callers do not reopen.
 */
class WSocket {

    /**
     * Counted down by connect in one-second ticks, so onConnectTick sees roughly 5000, 4000, 3000,
     * 2000 and 1000 ms left before open runs.
     */
    private static final long RECONNECT_DELAY = 5000L;

    private static WSocket instance;

    private App app;
    private OkHttpClient ok_http_client;
    /**
     * The socket being opened or already open. It is null once the socket has ended or was
     * disconnected, and ended relies on this to tell stale events apart.
     */
    private WebSocket web_socket;
    private CallbackInterface callbacks;
    /**
     * Non-null only while a reconnect countdown runs; connect treats it like an open socket and
     * returns.
     */
    private CountDownTimer connect_timer;
    private String cookies;
    private boolean connected;
    private boolean stopped;
    /**
     * Set when the current socket closes or fails and cleared on open; it makes the next connect
     * wait instead of opening at once.
     */
    private boolean reconnecting;

    private WSocket(App app) {
        this.app = app;
        this.cookies = "";
        // A read timeout of zero disables it, so a quiet but live socket is not dropped while
        // waiting for server messages.
        this.ok_http_client = new OkHttpClient.Builder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build();
    }

    /**
     * Synchronized so two threads cannot create two instances; only the App of the first call is
     * kept.
     */
    public static synchronized WSocket getInstance(App app) {
        if (instance == null) {
            instance = new WSocket(app);
        }
        return instance;
    }

    public void setCallBacks(CallbackInterface callbacks) {
        this.callbacks = callbacks;
    }

    public void setCookies(String cookies) {
        this.cookies = cookies;
    }

    /**
     * Does nothing while the socket is open, opening or counting down to a reconnect.
     */
    public void connect() {
        // Cleared before the early return, so any connect undoes an earlier disconnect or
        // setStopped.
        stopped = false;
        if (web_socket != null || connect_timer != null) return;

        if (!reconnecting) {
            open();
            return;
        }
        connect_timer = new CountDownTimer(RECONNECT_DELAY, 1000) {
            public void onTick(long millisUntilFinished) {
                // callbacks must be set before connect, as each tick and each socket event calls
                // it directly.
                callbacks.onConnectTick(millisUntilFinished);
            }

            public void onFinish() {
                // Cleared before open, so the guard at the top lets a later connect through once
                // this socket ends.
                connect_timer = null;
                open();
            }
        }.start();
    }

    private void open() {
        Request request = new Request.Builder()
            .url(app.config.get("g_ws_url"))
            .header("Cookie", cookies)
            .build();
        web_socket = ok_http_client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                // Clearing reconnecting here means a connect after a later disconnect opens
                // without the countdown.
                connected = true;
                reconnecting = false;
                callbacks.onOpen(webSocket, response);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                callbacks.onTextMessage(webSocket, text);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Answers the server's close with the same code to finish the closing handshake.
                webSocket.close(code, null);
                callbacks.onClosing(webSocket, code, reason);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                // A deliberate disconnect has already nulled web_socket, so its close reports
                // neither onClosed nor onFailure and leaves reconnecting as it was.
                if (ended(webSocket)) callbacks.onClosed(webSocket, code, reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                if (ended(webSocket)) callbacks.onFailure(webSocket, t, response);
            }
        });
    }

    /**
     * Forgets the socket that ended; false when it is an older one that was already replaced.
     */
    private synchronized boolean ended(WebSocket webSocket) {
        // Synchronized with disconnect, so this compare-and-clear cannot interleave with it.
        if (webSocket != web_socket) return false;
        web_socket = null;
        connected = false;
        reconnecting = true;
        return true;
    }

    public void cancelConnectTimer() {
        if (connect_timer != null) {
            // reconnecting stays set, so the next connect starts a fresh full countdown.
            connect_timer.cancel();
            connect_timer = null;
        }
    }

    public synchronized void disconnect() {
        stopped = true;
        connected = false;
        if (web_socket != null) {
            // 1000 is the normal-closure code. Nulling the field makes ended ignore this socket's
            // later events.
            web_socket.close(1000, null);
            web_socket = null;
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean sendMessage(String text) {
        // connected holds only between onOpen and the socket's end or disconnect; send can still
        // return false when OkHttp will not queue the text.
        return connected && web_socket != null && web_socket.send(text);
    }

    /**
     * Marks the socket as closed on purpose without closing it; the next connect clears the mark.
     */
    public void setStopped() {
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }

    interface CallbackInterface {
        void onOpen(WebSocket webSocket, Response response);

        void onTextMessage(WebSocket webSocket, String text);

        void onClosing(WebSocket webSocket, int code, String reason);

        void onClosed(WebSocket webSocket, int code, String reason);

        void onFailure(WebSocket webSocket, Throwable t, Response response);

        void onConnectTick(long millisUntilFinished);
    }
}

/*
 * Turns each incoming push message into a system notification that opens MainActivity when tapped.
 * onMessageReceived parses the data payload's "action_target" entry as a JSON object and flattens
 * it into string pairs. It passes those pairs, with the payload's title and body, to
 * showNotification, which copies them into the launch intent as extras. onNewToken hands each new
 * registration token to the application object.
 */
package com.evlerel.system.evlerel;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EvlerelFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "EvlerelFirebaseMessagingService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        JSONObject jo;

        try {
            // A missing action_target entry (null) and text that is not a JSON object are both
            // caught, leaving an empty object so the notification still shows, just without
            // extras.
            jo = new JSONObject(remoteMessage.getData().get("action_target"));
        } catch (JSONException | NullPointerException e) {
           jo = new JSONObject();
        }

        HashMap<String, String> action_target = new HashMap<String, String>();

        Iterator<String> keys = jo.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                // getString turns numbers and booleans into text; if it throws, the key is kept
                // with an empty value so the intent still carries it.
                action_target.put(key, jo.getString(key));
            } catch (JSONException e) {
                action_target.put(key, "");
            }
        }

        // Title and body come from the data map, not a notification payload, so either is null
        // when the message lacks that key.
        showNotification(
                remoteMessage.getData().get("title"),
                remoteMessage.getData().get("body"),
                action_target
        );
    }

    private void handleNow() {
    }

    private void showNotification(String title, String body, HashMap<String, String> action_target) {
        Intent intent = new Intent(this.getApplicationContext(), MainActivity.class);
        // If MainActivity is already in the task, the activities above it are cleared when the
        // notification is tapped.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        for (Map.Entry<String, String> action_target_item : action_target.entrySet()) {
            // Each pair becomes a string extra that MainActivity can read from the intent it is
            // started with.
            intent.putExtra(action_target_item.getKey(), action_target_item.getValue());
        }
        // Request code 0 and notification ID 0 are always used. A newer message replaces the shown
        // notification and reuses the same PendingIntent slot, with the newer message's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this.getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT
        );

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // setAutoCancel removes the notification from the shade once it is tapped.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this.getApplicationContext(), "")
                        .setSmallIcon(R.drawable.notification_logo)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("", "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            // Runs on every message; registering a channel ID that already exists does not add a
            // second channel.
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    @Override
    public void onNewToken(String s) {
        // The application context is cast to App, so the manifest's application class must be App
        // or this throws ClassCastException.
        super.onNewToken(s);
        ((App) this.getApplicationContext()).setDeviceToken(s);
    }
}

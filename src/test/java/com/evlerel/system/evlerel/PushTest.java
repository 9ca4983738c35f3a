/*
 * Robolectric tests hand push data to EvlerelFirebaseMessagingService as a RemoteMessage built
 * from a Bundle, then read back the notification it posts through the shadow NotificationManager,
 * checking its title, text and the MainActivity intent its contentIntent will start. One test
 * passes a token to onNewToken and then finds it in the check_logged request of the next launch.
 */
package com.evlerel.system.evlerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Push messages, handed to the service as the push service would. */
public class PushTest extends AppTestBase {

    /**
     * Each call sets up a new service instance and reads back the notification with id 0; for a
     * test's second message this returns the later notification.
     */
    private Notification receive(Bundle message) {
        EvlerelFirebaseMessagingService service = Robolectric.setupService(EvlerelFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage(message));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(0);
    }

    @Test
    public void aDataMessagePostsANotificationThatOpensMainActivityWithItsTarget() {
        Bundle message = new Bundle();
        message.putString("title", "Visitor at the gate");
        message.putString("body", "Grace Hopper is waiting");
        // action_target is a JSON string whose fields become string extras of the intent, so lr_id
        // 42 comes back as "42".
        message.putString("action_target", "{\"screen\":\"live\",\"lr_id\":42}");
        Notification notification = receive(message);

        assertEquals("Visitor at the gate", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Grace Hopper is waiting", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("live", intent.getStringExtra("screen"));
        assertEquals("42", intent.getStringExtra("lr_id"));

        // A second message before the first was tapped: its notification opens its own target.
        message.putString("action_target", "{\"screen\":\"live\",\"lr_id\":43}");
        intent = shadowOf(receive(message).contentIntent).getSavedIntent();
        assertEquals("43", intent.getStringExtra("lr_id"));
    }

    @Test
    public void aMessageWithoutATargetStillPostsTheNotification() {
        Bundle message = new Bundle();
        message.putString("title", "Notice");
        message.putString("body", "The pool is closed today");
        Notification notification = receive(message);

        assertEquals("Notice", notification.extras.getString(Notification.EXTRA_TITLE));
        // With no action_target, the saved intent has no extras at all.
        assertNull(shadowOf(notification.contentIntent).getSavedIntent().getExtras());
    }

    @Test
    public void aNewTokenIsSentWithTheNextRequest() {
        // The token is given before launch, and check_logged must then send it as device_token.
        Robolectric.setupService(EvlerelFirebaseMessagingService.class).onNewToken("token-7f3a");
        launch();
        waitForTop(LoginFragment.class);
        assertEquals("token-7f3a", portal.last("check_logged").get("device_token"));
    }
}

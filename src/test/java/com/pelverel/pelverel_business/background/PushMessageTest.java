/*
 * Exercises MyFirebaseMessagingService.onMessageReceived with RemoteMessage objects built from raw
 * extras, then inspects what the service posts through Robolectric's NotificationManager shadow.
 * message builds the extras bundle. receive creates a fresh service, delivers the message and
 * checks the title and body of the notification under a given id. opens reads the saved content
 * intent and checks which activity it targets. The single test signs in first as an owner and then
 * as a mechanic, so the same handling is checked for each role, with the ProviderServer from
 * TestSupport recording the acks.
 */
package com.pelverel.pelverel_business.background;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.pelverel.pelverel_business.fcm.MyFirebaseMessagingService;
import com.pelverel.pelverel_business.mechanic.MainActivity;
import com.pelverel.pelverel_business.utility.Constants;
import com.pelverel.pelverel_business.workshopOwner.MainActivityWorkshopOwner;
import com.pelverel.stub.ProviderServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.pelverel.pelverel_business.TestSupport.finish;
import static com.pelverel.pelverel_business.TestSupport.server;
import static com.pelverel.pelverel_business.TestSupport.signIn;
import static com.pelverel.pelverel_business.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Push messages, handed to the messaging service as the platform hands them. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    /**
     * The Robolectric application, used here only to reach the NotificationManager whose shadow
     * keeps every posted notification.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A notification message with data, as it arrives in the intent's extras. */
    private static RemoteMessage message(String title, String body, String eventName, String eventData) {
        // The gcm.notification title and body keys are what getNotification() returns later, as
        // receive asserts; event_name and event_data travel as plain data entries beside them.
        Bundle extras = new Bundle();
        extras.putString("from", "584610293451");
        // The message id is derived from the title's hash, so two messages with the same title
        // would share an id.
        extras.putString("google.message_id", "0:" + title.hashCode());
        extras.putString("gcm.n.e", "1");
        extras.putString("gcm.notification.title", title);
        extras.putString("gcm.notification.body", body);
        extras.putString("event_name", eventName);
        extras.putString("event_data", eventData);
        return new RemoteMessage(extras);
    }

    /**
     * Each call builds and creates a new service instance rather than reusing one. The id must be
     * the one the service posts under, or getNotification(id) yields nothing and the title check
     * fails.
     */
    private Notification receive(RemoteMessage message, int id) {
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(message);
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        assertEquals(message.getNotification().getTitle(), shadowOf(notification).getContentTitle().toString());
        assertEquals(message.getNotification().getBody(), shadowOf(notification).getContentText().toString());
        return notification;
    }

    /**
     * Reads the intent wrapped in the notification's PendingIntent through its shadow and fails
     * unless it names the given activity class; the intent is returned for further checks.
     */
    private static Intent opens(Notification notification, Class<?> screen) {
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @After
    public void tearDown() {
        finish();
    }

    @Test
    public void newAndAssignedRequestsAreAckedAndOpenTheMainScreenOtherMessagesOnlyShow() throws Exception {
        ProviderServer server = server();
        signIn("owner@pelverel.test", "owner123");
        // The event data is the server's own JSON for request 101, and the notification is
        // expected under id 1101.
        Notification shown = receive(message("New service request", "Priya Sharma needs a General Service",
                "requests.new", server.request(101).toString()), 1101);
        // An owner's new-request notification opens MainActivityWorkshopOwner with the event
        // action, and the request JSON nested in the EVENT_BIND bundle under the key request.
        Intent intent = opens(shown, MainActivityWorkshopOwner.class);
        assertEquals("com.pelverel.zaito.business.event", intent.getAction());
        JSONObject request = new JSONObject(intent.getBundleExtra(Constants.EVENT_BIND).getString("request"));
        assertEquals("PLV-101", request.getString("number"));
        // The ack leaves asynchronously, so the test polls. The second argument names the user the
        // ack must come from: 1 for the owner here, 3 for the mechanic below.
        waitUntil("the ack", () -> server.acked(101, 1));

        // Signing in again switches the role, so this message targets MainActivity and carries the
        // event as flat extras instead of a nested bundle.
        signIn("vikram@pelverel.test", "mobile123");
        String assigned = "{\"id\":108,\"number\":\"PLV-108\"}";
        intent = opens(receive(message("Request assigned", "PLV-108 is yours", "requests.assigned", assigned), 1108), MainActivity.class);
        assertEquals("pelverel.business.fcm_message", intent.getAction());
        assertEquals("requests.assigned", intent.getStringExtra("event_name"));
        assertEquals(assigned, intent.getStringExtra("event_data"));
        waitUntil("the ack", () -> server.acked(108, 3));

        // any other message is only shown, opening the main screen as it is
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(message("Weekly summary", "You closed 12 requests", "summary", "{}"));
        // The id of this notification is not asserted, so it is found by title among all posted
        // ones. If none matches, shown still holds the owner's notification and the text check
        // fails.
        for (Notification other : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            if ("Weekly summary".equals(shadowOf(other).getContentTitle().toString()))
                shown = other;
        assertEquals("You closed 12 requests", shadowOf(shown).getContentText().toString());
        // The null action is what tells this plain open of MainActivity apart from the two event
        // intents above.
        assertNull(opens(shown, MainActivity.class).getAction());
    }
}

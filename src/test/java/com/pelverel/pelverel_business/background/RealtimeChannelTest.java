/*
 * Drives the app's realtime channel end to end. The test signs in, toggles the online button on
 * OnlineStatusFragment, and then has ProviderServer push Pusher events, checking the dialogs,
 * notifications, fragments, stored preferences and acks that follow. goOnOrOffline is the shared
 * step: it waits out the status screen's own loading before clicking, then waits until the server
 * status, the Pusher subscription and the stored flag agree. notification polls the
 * NotificationManager shadow because events arrive off the test thread. One test covers the owner,
 * including reconnection after dropped sockets and a request timeout. The other covers a mechanic
 * whose screen is either in front or paused.
 */
package com.pelverel.pelverel_business.background;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverel.pelverel_business.R;
import com.pelverel.pelverel_business.common.LoginActivity;
import com.pelverel.pelverel_business.common.fragment.OnlineStatusFragment;
import com.pelverel.pelverel_business.fragment.RequestFragment;
import com.pelverel.pelverel_business.mechanic.LocationUpdateService;
import com.pelverel.pelverel_business.mechanic.MainActivity;
import com.pelverel.pelverel_business.utility.Constants;
import com.pelverel.pelverel_business.utility.SharedPreferenceManager;
import com.pelverel.stub.ProviderServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static com.pelverel.pelverel_business.TestSupport.dialogWith;
import static com.pelverel.pelverel_business.TestSupport.finish;
import static com.pelverel.pelverel_business.TestSupport.loginScreen;
import static com.pelverel.pelverel_business.TestSupport.server;
import static com.pelverel.pelverel_business.TestSupport.signIn;
import static com.pelverel.pelverel_business.TestSupport.texts;
import static com.pelverel.pelverel_business.TestSupport.volleyThreads;
import static com.pelverel.pelverel_business.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MyService on the stand-in's Pusher channel: connected from the status screen, events turned into screens and notifications. */
@RunWith(RobolectricTestRunner.class)
public class RealtimeChannelTest {

    /**
     * Server user ids of the owner and the mechanic accounts, passed to isOnline, acked and
     * channelOf.
     */
    private static final int OWNER = 1, ARJUN = 2;
    private ProviderServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        server = server();
    }

    /**
     * Returns whichever fragment currently fills the container, or null before the first
     * transaction has committed.
     */
    private static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Waits for the notification titled title whose text starts with text. */
    private Notification notification(final String title, final String text) {
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A one-element array lets the lambda store its match, since captured locals must be
        // effectively final. If several notifications match, the last one listed wins.
        final Notification[] found = new Notification[1];
        waitUntil("the notification " + title + ": " + text, () -> {
            // Titles are trimmed before comparing and texts are matched only by prefix, so a
            // notification whose text ends in a computed total still matches.
            for (Notification n : shadowOf(manager).getAllNotifications())
                if (title.equals(shadowOf(n).getContentTitle().toString().trim()) && shadowOf(n).getContentText().toString().startsWith(text))
                    found[0] = n;
            return found[0] != null;
        });
        return found[0];
    }

    private void goOnOrOffline(final FragmentActivity screen, final boolean online, final int user) {
        // The button's label names the action it will take, so waiting for Go Online means waiting
        // until the user is shown as currently offline.
        waitUntil("the status screen", () -> shown(screen) instanceof OnlineStatusFragment);
        final Button onOff = (Button) screen.findViewById(R.id.go_onOff);
        waitUntil("the current status", () -> (online ? "Go Online" : "Go Offline").equals(onOff.getText().toString()));
        // (the screen's own status reply, under its loading dialog, comes first)
        waitUntil("the status reply", () -> dialogWith("Please wait...") == null);
        // Clicking while the Please wait dialog is still up would race the screen's own status
        // reply.
        onOff.performClick();
        // (the channel's subscription is not a sign of going offline: a client of an earlier test may hold it)
        waitUntil(online ? "connected" : "disconnected", () -> server.isOnline(user) == online
                && (!online || server.pusher().isSubscribed(ProviderServer.channelOf(user)))
                && SharedPreferenceManager.isPusherConnected(app) == online);
    }

    /**
     * Text of the status_connection line; the owner test waits for it to read and connected once
     * the channel is up.
     */
    private static String connectionLine(Activity screen) {
        return ((TextView) screen.findViewById(R.id.status_connection)).getText().toString();
    }

    @After
    public void tearDown() {
        finish();
    }

    @Test
    public void ownerConnectsOnHisStatusScreenGetsHisEventsAndDisconnects() throws Exception {
        final FragmentActivity owner = (FragmentActivity) signIn("owner@pelverel.test", "owner123");
        ListView drawer = (ListView) owner.findViewById(R.id.list_slidermenu);
        // Drawer item 1 opens the status screen for the owner; item 0, used later, opens the
        // dashboard.
        shadowOf(drawer).performItemClick(1);
        goOnOrOffline(owner, true, OWNER);
        waitUntil("the connection line", () -> "and connected".equals(connectionLine(owner)));

        // Number of request-queue threads before the pong and the ack, compared afterwards to show
        // that neither added a thread.
        long threads = volleyThreads();
        // ping returns a token that ponged later matches, so the check proves the app answered
        // this particular ping.
        String ping = server.ping(OWNER);
        waitUntil("the pong", () -> server.ponged(ping));
        // Cancel events end in a dialog that names the request and who cancelled it, found by its
        // exact text.
        server.mechanicCancels(104, null);
        waitUntil("the mechanic's cancel", () -> dialogWith("PLV-104 has been cancelled by Suresh Nair.") != null);
        server.customerCancels(101);
        waitUntil("the customer's cancel", () -> dialogWith("PLV-101 has been cancelled by the customer.") != null);
        // A completed request shows up as a notification rather than as a dialog.
        server.pushCompleted(105);
        notification("Payment done and closed", "Request PLV-105 has been completed by Arjun Kumar.");

        // the stand-in drops the socket: the channel comes back by itself
        server.pusher().dropConnections(4200);
        waitUntil("reconnected", () -> server.pusher().isSubscribed(ProviderServer.channelOf(OWNER))
                && SharedPreferenceManager.isPusherConnected(app) && "and connected".equals(connectionLine(owner)));

        // on the dashboard a new request is acked, notified and listed; its timeout clears it
        shadowOf(drawer).performItemClick(0);
        // new_list must already list an existing request before the push, so the later check sees
        // an addition rather than the first load.
        waitUntil("the new requests", () -> owner.findViewById(R.id.new_list) != null && texts(owner.findViewById(R.id.new_list)).contains("PLV-102"));
        // The last argument is the user whose channel receives the request; the returned id drives
        // every check that follows.
        int id = server.newRequest(2, 1, false, OWNER);
        waitUntil("the ack", () -> server.acked(id, OWNER));
        // the pong and the ack went on the app's one request queue
        assertTrue(volleyThreads() <= threads);
        Notification notification = notification("New service request", "New service request from AMIT PATEL");
        // The owner's notification opens the event action, and the request JSON it carries must
        // hold the same id as the pushed request.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.pelverel.zaito.business.event", opens.getAction());
        assertEquals(id, new JSONObject(opens.getBundleExtra(Constants.EVENT_BIND).getString("request")).getInt("id"));
        waitUntil("the request listed", () -> texts(owner.findViewById(R.id.new_list)).contains("PLV-" + id));
        // The pushed request is also kept in preferences as JSON; the timeout event empties that
        // store to the empty string.
        assertEquals(id, new JSONObject(SharedPreferenceManager.getRequestData(app)).getInt("id"));
        server.timeout(id);
        waitUntil("the stored request cleared", () -> "".equals(SharedPreferenceManager.getRequestData(app)));

        shadowOf(drawer).performItemClick(1);
        // Ends through the same status screen, waiting until the server and the stored flag both
        // report the owner offline.
        goOnOrOffline(owner, false, OWNER);
    }

    @Test
    public void mechanicGetsTheRequestScreenWhenTheAppIsVisibleElseNotificationsThatOpenIt() throws Exception {
        // Signs in through LoginActivity by hand instead of signIn, so the test owns the
        // MainActivity controller and can pause and resume it.
        LoginActivity login = loginScreen("arjun@pelverel.test", "mech123");
        login.findViewById(R.id.rlLogin).performClick();
        waitUntil("his main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        // The intent the login started is passed on, so the activity sees the same extras a real
        // start would give it.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        // his status screen finds him online; under Robolectric its reply is handled before the
        // bind to the service arrives, so that connect is dropped: back in front, it connects
        waitUntil("online", () -> SharedPreferenceManager.isOnline(app));
        // This cycle is what issues the connect here; without it the subscription wait below would
        // time out.
        screen.pause().resume();
        waitUntil("connected", () -> server.pusher().isSubscribed(ProviderServer.channelOf(ARJUN)) && SharedPreferenceManager.isPusherConnected(app));

        // With the screen resumed, a new request switches it straight to RequestFragment and is
        // still acked.
        int visible = server.newRequest(1, 2, false, ARJUN);
        waitUntil("the request screen", () -> shown(screen.get()) instanceof RequestFragment);
        waitUntil("the ack", () -> server.acked(visible, ARJUN));

        // Once the screen is paused, the same kind of event is expected as a notification instead
        // of a screen change.
        screen.pause();
        int away = server.newRequest(3, 4, false, ARJUN);
        Notification notification = notification("New service request", "New service request from SNEHA RAO");
        waitUntil("the ack", () -> server.acked(away, ARJUN));
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        // The mechanic's notification opens MainActivity with the request nested under EVENT_BIND,
        // and an activity built from that intent must show RequestFragment at once.
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(away, new JSONObject(opens.getBundleExtra(Constants.EVENT_BIND).getString("request")).getInt("id"));
        ActivityController<MainActivity> opened = Robolectric.buildActivity(MainActivity.class, opens).setup();
        assertTrue(shown(opened.get()) instanceof RequestFragment);
        // The extra activity is torn down so that only the original screen stays for the rest of
        // the test.
        opened.pause().stop().destroy();

        server.applyPromotion(105, "SAVE100", 100);
        // The total after a promotion is computed by the app, so the match stops at New total.
        notification("Coupon code applied", "PRIYA SHARMA applied coupon SAVE100 to request PLV-105. New total: ");
        // an update of an invoice with no promotion
        server.pusher().push(ProviderServer.channelOf(ARJUN), "requests.invoice.updated",
                "{\"request\":{\"number\":\"PLV-105\",\"customer\":{\"name\":\"Priya Sharma\"}},\"render\":{\"total_final\":\"3127\"}}");
        // With no promotion in the payload the coupon code comes out empty, which leaves two
        // spaces, and the total is taken from render.total_final.
        notification("Coupon code applied", "PRIYA SHARMA applied coupon  to request PLV-105. New total: 3127");
        server.workshopCancels(103, null);
        notification("Service request cancelled", "Request PLV-103 has been cancelled by the workshop owner.");
        server.customerCancels(visible);
        notification("Service request cancelled", "Request PLV-" + visible + " has been cancelled by the customer.");
        // The customer's cancel of the active request ends with LocationUpdateService being
        // stopped, as read from the stops Robolectric recorded.
        assertEquals(LocationUpdateService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // home, to go offline; a late event of an earlier test's client may still open a screen
        screen.resume();
        // The loop reopens item 1 through displayView on each poll, because an event may replace
        // the status screen after a single switch.
        waitUntil("home", () -> {
            if (!(shown(screen.get()) instanceof OnlineStatusFragment))
                screen.get().displayView(1);
            return shown(screen.get()) instanceof OnlineStatusFragment;
        });
        goOnOrOffline(screen.get(), false, ARJUN);
    }
}

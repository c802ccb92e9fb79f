/*
 * Calls onReceive of MyBroadcastReceiver and ConnectionDetectorReceiver directly with a
 * connectivity-change intent, after a real sign-in against the ProviderServer, while the shadow
 * ConnectivityManager reports the network down or up. The first test follows the background
 * channel: going down stops MyService and leaves no wake-up alarm; coming up reads the owner's
 * status from the server and, when he is online, starts the service and sets the alarm. The second
 * test follows a splash screen waiting for the network. setUp resets the server, and tearDown ends
 * services, queues and sockets so no test sees another's state.
 */
package com.pelverel.pelverel_business.background;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.pelverel.pelverel_business.ConnectionDetectorReceiver;
import com.pelverel.pelverel_business.MyBroadcastReceiver;
import com.pelverel.pelverel_business.R;
import com.pelverel.pelverel_business.common.SplashActivity;
import com.pelverel.pelverel_business.pusher.AppWakeupReceiver;
import com.pelverel.pelverel_business.pusher.MyService;
import com.pelverel.pelverel_business.utility.SharedPreferenceManager;
import com.pelverel.pelverel_business.workshopOwner.MainActivityWorkshopOwner;
import com.pelverel.stub.ProviderServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import static com.pelverel.pelverel_business.TestSupport.alarmTo;
import static com.pelverel.pelverel_business.TestSupport.finish;
import static com.pelverel.pelverel_business.TestSupport.server;
import static com.pelverel.pelverel_business.TestSupport.signIn;
import static com.pelverel.pelverel_business.TestSupport.volleyThreads;
import static com.pelverel.pelverel_business.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The connectivity broadcasts, as the system hands them to the two receivers. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityReceiversTest {

    /**
     * The owner's user id on the server. It is used both to set his online status and to name his
     * channel.
     */
    private static final int OWNER = 1;
    private ProviderServer server;
    private Application app;

    @Before
    public void setUp() {
        server = server();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Changes what ConnectivityManager reports for the default network. No broadcast is sent, so
     * each test delivers one itself.
     */
    private void network(boolean up) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(up);
    }

    private static Intent connectivityChange() {
        return new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    @After
    public void tearDown() {
        finish();
    }

    @Test
    public void networkDownStopsTheChannelAndNetworkUpAsksTheStatusAndStartsItForAnOnlineUser() {
        signIn("owner@pelverel.test", "owner123");

        network(false);
        new MyBroadcastReceiver().onReceive(app, connectivityChange());
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(alarmTo(AppWakeupReceiver.class));

        // the owner went online elsewhere; the network comes back
        server.setOnline(OWNER, true);
        // The app still holds the offline state, so going online can only come from the status
        // call made when the network returns.
        assertFalse(SharedPreferenceManager.isOnline(app));
        network(true);
        // Cleared so the wait below sees only a start caused by this broadcast, not one left over
        // from sign-in.
        shadowOf(app).clearStartedServices();
        // Thread count before the broadcast. A second request queue would add its own dispatcher
        // threads and push the count above this.
        long threads = volleyThreads();
        new MyBroadcastReceiver().onReceive(app, connectivityChange());
        waitUntil("the channel started", () -> shadowOf(app).peekNextStartedService() != null);
        assertTrue(SharedPreferenceManager.isOnline(app));
        assertTrue(alarmTo(AppWakeupReceiver.class) != null);

        // the system starts the service: it connects and joins the owner's channel
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MyService.class.getName(), start.getComponent().getClassName());
        // Robolectric does not run started services by itself, so the test creates and starts the
        // service with the intent the app sent.
        ServiceController<MyService> channel = Robolectric.buildService(MyService.class, start).create().startCommand(0, 1);
        waitUntil("the owner's channel", () -> server.pusher().isSubscribed(ProviderServer.channelOf(OWNER))
                && SharedPreferenceManager.isPusherConnected(app));
        // the status and settings calls went on the app's one request queue
        assertTrue(volleyThreads() <= threads);
        // the test is over: offline, so that the closed socket does not come back and hear the next test
        SharedPreferenceManager.saveOnlineStatus(app, false);
        // Destroying the service must also clear the running flag in shared preferences, as the
        // next line checks.
        channel.destroy();
        assertFalse(SharedPreferenceManager.isServiceRunning(app));
    }

    @Test
    public void networkDownSaysSoAndNetworkUpLetsTheWaitingSplashGoOnAndStartsTheChannel() {
        signIn("owner@pelverel.test", "owner123");
        // Reset so the splash built next behaves as on a fresh launch and waits for the network.
        SplashActivity.isSplashDone = false;
        network(false);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // With the network down, the splash starts nothing yet.
        assertNull(shadowOf(splash).getNextStartedActivity());

        new ConnectionDetectorReceiver().onReceive(app, connectivityChange());
        assertEquals(app.getString(R.string.no_internet_connectivity), ShadowToast.getTextOfLatestToast());

        network(true);
        // Cleared so the service start checked at the end is the one caused by the up broadcast.
        shadowOf(app).clearStartedServices();
        new ConnectionDetectorReceiver().onReceive(app, connectivityChange());
        waitUntil("the splash going on", () -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(MainActivityWorkshopOwner.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}

/*
 * Checks the alarm that ties going online to AppWakeupReceiver. Going online must register an
 * alarm aimed at the receiver that repeats every fifteen minutes. Firing its saved intent must
 * start MyService while a network is active and the user is online. Going offline must cancel the
 * alarm. The receiver is invoked directly with the alarm's own intent, so the test observes
 * started services rather than waiting for time to pass.
 */
package com.pelverel.pelverel_business.background;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;
import android.widget.ListView;

import com.pelverel.pelverel_business.R;
import com.pelverel.pelverel_business.common.fragment.OnlineStatusFragment;
import com.pelverel.pelverel_business.pusher.AppWakeupReceiver;
import com.pelverel.pelverel_business.pusher.MyService;
import com.pelverel.stub.ProviderServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.pelverel.pelverel_business.TestSupport.alarmTo;
import static com.pelverel.pelverel_business.TestSupport.dialogWith;
import static com.pelverel.pelverel_business.TestSupport.finish;
import static com.pelverel.pelverel_business.TestSupport.server;
import static com.pelverel.pelverel_business.TestSupport.signIn;
import static com.pelverel.pelverel_business.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The wake-up alarm the status screen sets and clears, fired as the system fires it. */
@RunWith(RobolectricTestRunner.class)
public class WakeupAlarmTest {

    @After
    public void tearDown() {
        finish();
    }

    @Test
    public void theAlarmStartsTheChannelWhileOnlineAndConnectedAndGoingOfflineClearsIt() {
        ProviderServer server = server();
        Application app = RuntimeEnvironment.getApplication();
        final FragmentActivity owner = (FragmentActivity) signIn("owner@pelverel.test", "owner123");
        // Drawer item 1 is the status screen; the waits that follow let its first status load
        // settle before the click.
        shadowOf((ListView) owner.findViewById(R.id.list_slidermenu)).performItemClick(1);
        waitUntil("the status screen", () -> owner.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof OnlineStatusFragment);
        final Button onOff = (Button) owner.findViewById(R.id.go_onOff);
        waitUntil("the status", () -> "Go Online".equals(onOff.getText().toString()));
        waitUntil("the status reply", () -> dialogWith("Please wait...") == null);

        onOff.performClick();
        waitUntil("online", () -> server.isOnline(1) && "Go Offline".equals(onOff.getText().toString()));
        // alarmTo finds the alarm whose operation targets the receiver;
        // AlarmManager.INTERVAL_FIFTEEN_MINUTES is 900000 ms.
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarmTo(AppWakeupReceiver.class).getIntervalMs());
        // The intent saved inside the alarm's PendingIntent is the one the system would deliver
        // when the alarm fires.
        Intent wakeUp = shadowOf(alarmTo(AppWakeupReceiver.class).operation).getSavedIntent();

        // the system fires the alarm: the channel is started
        shadowOf(app).clearStartedServices();
        new AppWakeupReceiver().onReceive(app, wakeUp);
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // not without a network
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        new AppWakeupReceiver().onReceive(app, wakeUp);
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(true);

        // going offline clears the alarm; a late wake-up starts nothing
        onOff.performClick();
        waitUntil("offline", () -> !server.isOnline(1) && "Go Online".equals(onOff.getText().toString()));
        // A null lookup shows that going offline cancelled the alarm; a stale intent delivered
        // afterwards must still start nothing.
        assertNull(alarmTo(AppWakeupReceiver.class));
        new AppWakeupReceiver().onReceive(app, wakeUp);
        assertNull(shadowOf(app).getNextStartedService());
    }
}

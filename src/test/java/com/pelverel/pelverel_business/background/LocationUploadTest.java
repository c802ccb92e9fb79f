/*
 * Signs in a mobile mechanic with fine location granted and a GPS fix in place, then checks two
 * ways his position reaches the ProviderServer. In the first, going online sets a repeating alarm;
 * the test fires its receiver by hand, runs the upload intent service it starts, and then checks
 * that going offline removes the alarm. In the second, LocationUpdateService is created directly
 * and each simulated fix is expected on the server, until destroying the service removes its
 * listener. waitForServerLocation polls the server while the main looper runs.
 */
package com.pelverel.pelverel_business.background;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;

import com.google.gson.JsonObject;
import com.pelverel.pelverel_business.R;
import com.pelverel.pelverel_business.mechanic.LocationUpdateService;
import com.pelverel.pelverel_business.mechanic.locationToServer.LocationWakeupReceiver;
import com.pelverel.pelverel_business.mechanic.locationToServer.MobileMechanicLocationUpdateIntentService;
import com.pelverel.stub.ProviderServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

import static com.pelverel.pelverel_business.TestSupport.alarmTo;
import static com.pelverel.pelverel_business.TestSupport.dialogWith;
import static com.pelverel.pelverel_business.TestSupport.finish;
import static com.pelverel.pelverel_business.TestSupport.server;
import static com.pelverel.pelverel_business.TestSupport.signIn;
import static com.pelverel.pelverel_business.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The mobile mechanic's position reaches provider/location: by the alarm, and during a job. */
@RunWith(RobolectricTestRunner.class)
public class LocationUploadTest {

    /**
     * The mechanic's user id on the server. It is used to read his online state and his last
     * uploaded position.
     */
    private static final int VIKRAM = 3;
    private ProviderServer server;
    private Application app;
    private ShadowLocationManager gps;
    private Activity status;

    @Before
    public void setUp() {
        server = server();
        app = RuntimeEnvironment.getApplication();
        // Granted before sign-in, so every location read that follows is allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // This first fix is what the job test expects on the server as soon as
        // LocationUpdateService starts.
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(12.9611, 77.6387));
        status = signIn("vikram@pelverel.test", "mobile123");
    }

    /**
     * Both time stamps are current, so the fix is fresh. Accuracy starts at 10 m, and callers
     * change the provider or accuracy afterwards.
     */
    private static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(10);
        return location;
    }

    private void waitForServerLocation(double lat, double lon) {
        waitUntil("the location " + lat + "," + lon + " on the server", () -> {
            JsonObject at = server.locationOf(VIKRAM);
            // The comparison is exact, so the server must return the sent values unchanged:
            // 12.9500 must come back as 12.95.
            return at != null && at.get("lat").getAsDouble() == lat && at.get("lon").getAsDouble() == lon;
        });
    }

    @After
    public void tearDown() {
        finish();
    }

    @Test
    public void goingOnlineSetsTheLocationAlarmThatUploadsTheFixAndGoingOfflineClearsIt() {
        final Button onOff = (Button) status.findViewById(R.id.go_onOff);
        // The button reads Go Online only after the status reply. The next wait lets the progress
        // dialog close before the click.
        waitUntil("the status", () -> "Go Online".equals(onOff.getText().toString()));
        waitUntil("the status reply", () -> dialogWith("Please wait...") == null);
        onOff.performClick();
        waitUntil("online", () -> server.isOnline(VIKRAM) && alarmTo(LocationWakeupReceiver.class) != null);
        // INTERVAL_FIFTEEN_MINUTES / 3 is 300000 ms, a repeat every five minutes.
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES / 3, alarmTo(LocationWakeupReceiver.class).getIntervalMs());

        // the device moves; of its GPS fix (10 m) and a network fix (60 m) the nearer goes out when
        // the system fires the alarm and the receiver starts the upload
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(12.9500, 77.6400));
        Location network = fix(12.9000, 77.6000);
        network.setProvider(LocationManager.NETWORK_PROVIDER);
        network.setAccuracy(60);
        gps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        gps.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
        // Cleared so the next started service read is the one the receiver starts.
        shadowOf(app).clearStartedServices();
        // The receiver gets the intent saved in the alarm's PendingIntent, as it would when the
        // system fires the alarm.
        new LocationWakeupReceiver().onReceive(app, shadowOf(alarmTo(LocationWakeupReceiver.class).operation).getSavedIntent());
        Intent upload = shadowOf(app).getNextStartedService();
        assertEquals(MobileMechanicLocationUpdateIntentService.class.getName(), upload.getComponent().getClassName());
        // Intent services do not run by themselves in Robolectric; handleIntent passes the upload
        // intent to the service's handler.
        Robolectric.buildIntentService(MobileMechanicLocationUpdateIntentService.class, upload).create().handleIntent();
        waitForServerLocation(12.9500, 77.6400);

        onOff.performClick();
        // A second click turns the mechanic offline, and the test waits for both the server state
        // and the alarm's removal.
        waitUntil("offline without the location alarm", () -> !server.isOnline(VIKRAM) && alarmTo(LocationWakeupReceiver.class) == null);
    }

    @Test
    public void theLocationUpdateServicePostsThePositionWhileAJobIsActive() {
        // started as the resumed request starts it
        ServiceController<LocationUpdateService> job = Robolectric.buildService(LocationUpdateService.class).create().startCommand(0, 1);
        // The first upload carries the last known GPS fix set in setUp.
        waitForServerLocation(12.9611, 77.6387);

        gps.simulateLocation(fix(12.9500, 77.6400));
        waitForServerLocation(12.9500, 77.6400);
        // updates come at most every 15 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        gps.simulateLocation(fix(12.9400, 77.6420));
        waitForServerLocation(12.9400, 77.6420);

        // stopped as a cancel stops it: no more updates are taken
        job.destroy();
        // Destroying the service must unregister its location listener, which the shadow tracks.
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
    }
}

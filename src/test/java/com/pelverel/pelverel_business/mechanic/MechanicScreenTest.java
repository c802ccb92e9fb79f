/*
 * Tests the mechanic's MainActivity against the ProviderServer from TestSupport. Each test signs a
 * mechanic in through MechanicScreens, acts through buttons, drawer items, local broadcasts or an
 * Intent, then polls with waitUntil, because server replies arrive asynchronously. Changes other
 * parties make, such as assignments, cancellations and promotions, are applied on the server
 * before the screen hears of them, so the app's follow-up reads see the new state. tearDown's
 * cleanUp drains calls still in flight and disconnects the last mechanic, so no answer or event
 * reaches the next test.
 */
package com.pelverel.pelverel_business.mechanic;

import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;

import com.android.volley.RequestQueue;
import com.pelverel.pelverel_business.R;
import com.pelverel.pelverel_business.common.fragment.OnlineStatusFragment;
import com.pelverel.pelverel_business.fragment.ArrivedFragment;
import com.pelverel.pelverel_business.fragment.InvoiceFragment;
import com.pelverel.pelverel_business.fragment.MyServiceHistoryFragment;
import com.pelverel.pelverel_business.fragment.PaymentCompleteFragment;
import com.pelverel.pelverel_business.fragment.ServiceDeliveredFragment;
import com.pelverel.pelverel_business.utility.Constants;
import com.pelverel.pelverel_business.utility.SharedPreferenceManager;
import com.pelverel.pelverel_business.utility.VolleyUtils;
import com.pelverel.stub.ProviderServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.pelverel.pelverel_business.TestSupport.dialogWith;
import static com.pelverel.pelverel_business.TestSupport.server;
import static com.pelverel.pelverel_business.TestSupport.waitUntil;
import static com.pelverel.pelverel_business.mechanic.MechanicScreens.drawerItem;
import static com.pelverel.pelverel_business.mechanic.MechanicScreens.hand;
import static com.pelverel.pelverel_business.mechanic.MechanicScreens.cleanUp;
import static com.pelverel.pelverel_business.mechanic.MechanicScreens.home;
import static com.pelverel.pelverel_business.mechanic.MechanicScreens.ownerAssigns;
import static com.pelverel.pelverel_business.mechanic.MechanicScreens.pushed;
import static com.pelverel.pelverel_business.mechanic.MechanicScreens.row;
import static com.pelverel.pelverel_business.mechanic.MechanicScreens.shown;
import static com.pelverel.pelverel_business.mechanic.MechanicScreens.signedIn;
import static com.pelverel.pelverel_business.mechanic.MechanicScreens.shownTexts;
import static com.pelverel.pelverel_business.mechanic.MechanicScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MechanicScreenTest {

    /**
     * Kept so tests can act as other parties on the server and read back what the app sent it.
     */
    private ProviderServer server;

    @Before
    public void setUp() {
        server = server();
    }

    @After
    public void tearDown() {
        cleanUp();
    }

    @Test
    public void yourStatusOpensTheRequestInHand() {
        final MainActivity suresh = signedIn("suresh@pelverel.test", "mech456");
        // Nothing is assigned in this test, so the request must come from the server's own data
        // for this login, and Your Status moves straight to it.
        waitUntil("request 104", () -> shown(suresh) instanceof ServiceDeliveredFragment);
        // The toolbar title carries the request number: request 104 shows as PLV-104.
        assertEquals("PLV-104", text(suresh.findViewById(R.id.toolbar), R.id.toolbar_title));
        assertTrue(shownTexts(suresh).contains("AMIT PATEL"));
    }

    @Test
    public void aMobileMechanicGoingOnlineSendsWhereHeIs() {
        Context app = RuntimeEnvironment.getApplication();
        // Permission and an enabled GPS provider are set before sign-in so that going online can
        // read a position.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.9719);
        fix.setLongitude(77.6412);
        // The simulated fix becomes the location the app can read, and its coordinates are checked
        // on the server below to within 1e-9.
        shadowOf(locationManager).simulateLocation(fix);

        final MainActivity vikram = home("vikram@pelverel.test", "mobile123");
        final Button goOnOff = (Button) vikram.findViewById(R.id.go_onOff);
        assertEquals("Go Online", goOnOff.getText().toString());
        // The click waits until the progress dialog of the status call has closed, so the button
        // acts on the server's answer rather than on its starting text.
        waitUntil("the status reply", () -> dialogWith("Please wait...") == null);
        goOnOff.performClick();
        waitUntil("online", () -> goOnOff.getText().toString().equals("Go Offline"));
        // Vikram's login is user 3 on this server; the online flag and the lat and lon sent with
        // it are all read back from that id.
        assertTrue(server.isOnline(3));
        assertEquals(12.9719, server.locationOf(3).get("lat").getAsDouble(), 1e-9);
        assertEquals(77.6412, server.locationOf(3).get("lon").getAsDouble(), 1e-9);
    }

    @Test
    public void serviceHistoryShowsAReceiptAndResumesAnOpenRequest() {
        // The owner assigns request 101 to user 2 before sign-in, so arjun opens with it already
        // in hand.
        ownerAssigns(server, 101, 2);
        final MainActivity arjun = signedIn("arjun@pelverel.test", "mech123");
        waitUntil("request 101, his open one", () -> shown(arjun) instanceof ArrivedFragment);
        // away and back before the list comes (a slow network): the loading dialogs close with the lists
        RequestQueue network = VolleyUtils.getInstance(arjun).getRequestQueue();
        // Stopping Volley's queue holds every later call unsent while the screen changes, as a
        // slow network would.
        network.stop();
        drawerItem(arjun, 2);
        waitUntil("the history screen", () -> shown(arjun) instanceof MyServiceHistoryFragment);
        // A pause and resume while the history call is still held, then idling so that whatever
        // the resume posted runs before any reply arrives.
        new Instrumentation().callActivityOnPause(arjun);
        new Instrumentation().callActivityOnResume(arjun);
        shadowOf(Looper.getMainLooper()).idle();
        // Restarting the queue lets the held calls go out; the wait then needs both the list row
        // and the closed dialog (four dots) before it ends.
        network.start();
        waitUntil("the history", () -> shown(arjun) instanceof MyServiceHistoryFragment
                && row((RecyclerView) arjun.findViewById(R.id.rv_services_list), "PLV-105") != null
                && dialogWith("Please wait....") == null);
        RecyclerView list = (RecyclerView) arjun.findViewById(R.id.rv_services_list);
        // newest on top
        assertEquals(0, list.indexOfChild(row(list, "PLV-101")));
        // Indexes are taken among laid-out children, which row() has just measured and laid out,
        // so both rows are attached.
        assertEquals(1, list.indexOfChild(row(list, "PLV-105")));
        // A finished request's button reads View and opens its receipt; an open one reads Resume,
        // as checked below.
        assertEquals("View", text(row(list, "PLV-105"), R.id.status_text));
        row(list, "PLV-105").findViewById(R.id.status_button).performClick();
        waitUntil("the receipt", () -> shown(arjun) instanceof InvoiceFragment);
        String receipt = shownTexts(arjun);
        // The receipt must show both parts and the total 3127, and on failure the message prints
        // every text shown.
        assertTrue(receipt, receipt.contains("Engine Oil (1 L)") && receipt.contains("Oil Filter") && receipt.contains("3127"));

        // Closing the receipt goes back to the history, which loads again, so the wait needs row
        // PLV-101 back in the list.
        arjun.findViewById(R.id.bv_close).performClick();
        waitUntil("the history again", () -> shown(arjun) instanceof MyServiceHistoryFragment
                && row((RecyclerView) arjun.findViewById(R.id.rv_services_list), "PLV-101") != null);
        // The RecyclerView is looked up again because the history screen was shown anew.
        list = (RecyclerView) arjun.findViewById(R.id.rv_services_list);
        assertEquals("Resume", text(row(list, "PLV-101"), R.id.status_text));
        row(list, "PLV-101").findViewById(R.id.status_button).performClick();
        waitUntil("request 101", () -> shown(arjun) instanceof ArrivedFragment);
        assertTrue(shownTexts(arjun).contains("PRIYA SHARMA"));
        // Resuming must leave the back stack empty, so no history entry stays behind the request
        // screen.
        assertEquals(0, arjun.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void realtimeEventsAndPushMessagesOpenWhatTheyCarry() {
        final MainActivity arjun = home("arjun@pelverel.test", "mech123");
        // MyService stores that the channel connected and tells the screen
        SharedPreferenceManager.setPusherState(arjun, true);
        // The retry broadcast makes the screen read the stored channel state, and idling delivers
        // it before the status text is checked.
        LocalBroadcastManager.getInstance(arjun).sendBroadcast(new Intent(Constants.BROADCAST_PUSHER_RETRY));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shownTexts(arjun).contains("and connected"));

        // The server cancels request 103 first; the event it records for user 2 is then handed to
        // the screen, with its number field passed under the cancelled key.
        server.workshopCancels(103, null);
        hand(arjun, Constants.BROADCAST_REQUEST_WORKSHOP_CANCELLED, Constants.BROADCAST_REQUEST_CANCELLED, "cancelled",
                pushed(server, 2, "requests.cancelled.workshop").optString("number"));
        final String cancelled = "The request no. PLV-103 has been cancelled by the workshop.";
        waitUntil("the popup", () -> dialogWith(cancelled) != null);
        // Confirming the popup is what returns the mechanic to Your Status.
        dialogWith(cancelled).findViewById(R.id.cancelling_ok).performClick();
        waitUntil("home", () -> shown(arjun) instanceof OnlineStatusFragment);

        // A discount of 100 under code SAVE100 on request 105; the whole pushed invoice JSON is
        // then handed over under INVOICE_BIND.
        server.applyPromotion(105, "SAVE100", 100);
        hand(arjun, Constants.BROADCAST_INVOICE_UPDATE, Constants.INVOICE_BIND, "invoice",
                pushed(server, 2, "requests.invoice.updated").toString());
        waitUntil("the receipt", () -> shown(arjun) instanceof InvoiceFragment && shownTexts(arjun).contains("Discount (SAVE100)"));

        // a push message naming request 105, tapped in the notification list
        Intent message = new Intent(arjun, MainActivity.class).setAction(Constants.FCM_MESSAGE)
                .putExtra("event_name", "requests.assigned").putExtra("event_data", "{\"id\":105}");
        // The message goes to a newly built MainActivity, not to the one signed in above.
        final MainActivity opened = Robolectric.buildActivity(MainActivity.class, message).setup().get();
        // Request 105 opens as PaymentCompleteFragment, and the texts must include its number and
        // the verified-payment string.
        waitUntil("request 105", () -> shown(opened) instanceof PaymentCompleteFragment);
        String texts = shownTexts(opened);
        assertTrue(texts, texts.contains("PLV-105") && texts.contains(opened.getString(R.string.verified_payment)));
    }
}

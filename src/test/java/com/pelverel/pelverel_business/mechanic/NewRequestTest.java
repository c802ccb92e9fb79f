package com.pelverel.pelverel_business.mechanic;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.pelverel.pelverel_business.R;
import com.pelverel.pelverel_business.common.fragment.OnlineStatusFragment;
import com.pelverel.pelverel_business.fragment.ArrivedFragment;
import com.pelverel.pelverel_business.fragment.RequestFragment;
import com.pelverel.stub.ProviderServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.pelverel.pelverel_business.TestSupport.dialogWith;
import static com.pelverel.pelverel_business.TestSupport.server;
import static com.pelverel.pelverel_business.TestSupport.waitUntil;
import static com.pelverel.pelverel_business.mechanic.MechanicScreens.call;
import static com.pelverel.pelverel_business.mechanic.MechanicScreens.cleanUp;
import static com.pelverel.pelverel_business.mechanic.MechanicScreens.home;
import static com.pelverel.pelverel_business.mechanic.MechanicScreens.handNewRequest;
import static com.pelverel.pelverel_business.mechanic.MechanicScreens.shown;
import static com.pelverel.pelverel_business.mechanic.MechanicScreens.shownTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewRequestTest {

    private ProviderServer server;
    private MainActivity arjun;

    @Before
    public void setUp() {
        server = server();
        // offline, so his channel does not connect: the test alone hands each request on
        server.setOnline(2, false);
        MainActivity.mLocation = null;
        arjun = home("arjun@pelverel.test", "mech123");
    }

    @After
    public void tearDown() {
        cleanUp();
    }

    /** A customer asks; the request reaches Arjun's screen, handed on by MyService. */
    private int newRequest(int customer, int service, int... to) {
        int id = server.newRequest(customer, service, false, to);
        handNewRequest(arjun, server, 2);
        waitUntil("the request", () -> shown(arjun) instanceof RequestFragment);
        return id;
    }

    private static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    @Test
    public void acceptedWithTheLocationLeadsToTheCustomerAndTheToolbarCancelDropsIt() throws Exception {
        int id = newRequest(1, 1, 2);
        String texts = shownTexts(arjun);
        assertTrue(texts, texts.contains("PRIYA SHARMA") && texts.contains("80 Feet Road, Koramangala, Bengaluru")
                && texts.contains("Maruti Suzuki Swift (VXi 1.2)\nKA01AB1234") && texts.contains("General Service")
                && texts.contains("Seconds"));

        ((RequestFragment) shown(arjun)).onLocationChanged(fix(12.9301, 77.6101));
        arjun.findViewById(R.id.req_accept).performClick();
        waitUntil("the way to the customer", () -> shown(arjun) instanceof ArrivedFragment);
        assertEquals(2, server.statusOf(id));
        assertEquals(12.9301, server.locationOf(2).get("lat").getAsDouble(), 1e-9);
        assertTrue(shownTexts(arjun).contains("PRIYA SHARMA"));
        // it stays: no Your Status starts again below it, to open the request once more
        Fragment arrived = shown(arjun);
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertSame(arrived, shown(arjun));

        assertEquals("Cancel", ((TextView) arjun.findViewById(R.id.toolbar_right)).getText().toString());
        arjun.findViewById(R.id.ll_right_container).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        waitUntil("home", () -> shown(arjun) instanceof OnlineStatusFragment);
        assertEquals(4, server.statusOf(id));
        assertEquals("Other", server.request(id).getAsJsonObject("cancel_reason").get("title").getAsString());
    }

    @Test
    public void acceptNeedsALocationFixAndARequestNobodyTook() {
        int id = newRequest(1, 1, 2, 3);
        arjun.findViewById(R.id.req_accept).performClick();
        assertEquals("Unable to fetch your Location", ShadowToast.getTextOfLatestToast());

        ((RequestFragment) shown(arjun)).onLocationChanged(fix(12.93, 77.61));
        assertEquals(200, call(server, "POST", "tok-mech-3", "provider/requests/" + id + "/accept", "{}"));
        arjun.findViewById(R.id.req_accept).performClick();
        final String taken = arjun.getString(R.string.request_accepted_already);
        waitUntil("the refusal", () -> dialogWith(taken) != null);
        assertTrue(shown(arjun) instanceof RequestFragment);
    }

    @Test
    public void declinedOrTimedOutTheRequestGoesHome() {
        int id = newRequest(1, 1, 2);
        arjun.findViewById(R.id.req_cancel).performClick();
        waitUntil("home", () -> shown(arjun) instanceof OnlineStatusFragment);
        assertEquals(404, call(server, "GET", "tok-mech-2", "provider/requests/" + id, null));

        newRequest(2, 2, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(shownTexts(arjun).contains("Time's up!"));
        assertEquals(View.GONE, arjun.findViewById(R.id.req_llButtons).getVisibility());
        arjun.findViewById(R.id.req_close).performClick();
        waitUntil("home", () -> shown(arjun) instanceof OnlineStatusFragment);
    }
}

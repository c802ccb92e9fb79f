package com.pelverel.pelverel_business.mechanic;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverel.pelverel_business.R;
import com.pelverel.pelverel_business.common.fragment.OnlineStatusFragment;
import com.pelverel.pelverel_business.fragment.ArrivedFragment;
import com.pelverel.pelverel_business.fragment.OrderDetailFragment;
import com.pelverel.pelverel_business.fragment.OtherChargesFragment;
import com.pelverel.pelverel_business.fragment.ResumeRequestFragment;
import com.pelverel.pelverel_business.fragment.ScheduledFragment;
import com.pelverel.pelverel_business.fragment.ServiceDeliveredFragment;
import com.pelverel.pelverel_business.utility.Constants;
import com.pelverel.stub.ProviderServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.pelverel.pelverel_business.TestSupport.dialogWith;
import static com.pelverel.pelverel_business.TestSupport.server;
import static com.pelverel.pelverel_business.TestSupport.serviceAsked;
import static com.pelverel.pelverel_business.TestSupport.waitUntil;
import static com.pelverel.pelverel_business.mechanic.MechanicScreens.drawerItem;
import static com.pelverel.pelverel_business.mechanic.MechanicScreens.cleanUp;
import static com.pelverel.pelverel_business.mechanic.MechanicScreens.home;
import static com.pelverel.pelverel_business.mechanic.MechanicScreens.ownerAssigns;
import static com.pelverel.pelverel_business.mechanic.MechanicScreens.row;
import static com.pelverel.pelverel_business.mechanic.MechanicScreens.shown;
import static com.pelverel.pelverel_business.mechanic.MechanicScreens.signedIn;
import static com.pelverel.pelverel_business.mechanic.MechanicScreens.shownTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScheduledRequestTest {

    private ProviderServer server;
    private MainActivity arjun;

    @Before
    public void setUp() {
        server = server();
    }

    @After
    public void tearDown() {
        cleanUp();
    }

    /** Scheduled Requests, then the row of request 103 (Arjun's). */
    private void openScheduledRequest() {
        drawerItem(arjun, 3);
        waitUntil("the scheduled list", () -> shown(arjun) instanceof ScheduledFragment
                && row((RecyclerView) arjun.findViewById(R.id.scheduled_list), "PLV-103") != null);
        row((RecyclerView) arjun.findViewById(R.id.scheduled_list), "PLV-103").findViewById(R.id.scheduled_req_button).performClick();
        waitUntil("the request", () -> shown(arjun) instanceof ResumeRequestFragment);
    }

    @Test
    public void aScheduledRequestStartsAndOpensTheScreenForItsStatus() {
        arjun = home("arjun@pelverel.test", "mech123");
        openScheduledRequest();
        String texts = shownTexts(arjun);
        assertTrue(texts, texts.contains("SNEHA RAO") && texts.contains("Jayanagar 4th Block, Bengaluru")
                && texts.contains("Honda Activa (6G)\nKA05XY4321") && texts.contains("Bike Service"));
        Button start = (Button) arjun.findViewById(R.id.req_accept);
        assertEquals("Start Request", start.getText().toString());
        // its white text stands on a solid dark background
        Drawable background = start.getBackground().getCurrent();
        assertTrue(background instanceof GradientDrawable);
        assertTrue(ColorUtils.calculateContrast(start.getCurrentTextColor(), ((GradientDrawable) background).getColor().getDefaultColor()) >= 4.5);

        arjun.findViewById(R.id.req_accept).performClick();
        waitUntil("the way to the customer", () -> shown(arjun) instanceof ArrivedFragment);
        assertEquals(2, server.statusOf(103));
        assertTrue(shownTexts(arjun).contains("SNEHA RAO"));
        assertTrue(serviceAsked(LocationUpdateService.class, false));
    }

    /** The car request is cancelled on its estimate; the bike request resumed next gets its own base charge and parts. */
    @Test
    public void aBikeRequestResumedAfterACarRequestGetsOnlyItsOwnPartsAndCharge() {
        ownerAssigns(server, 101, 2);
        arjun = signedIn("arjun@pelverel.test", "mech123");
        waitUntil("request 101, his open one", () -> shown(arjun) instanceof ArrivedFragment);
        arjun.findViewById(R.id.view_checklist).performClick();
        waitUntil("the car's parts", () -> String.valueOf(Constants.checkList).contains("Engine Oil"));
        arjun.findViewById(R.id.custom_back_icon).performClick();
        waitUntil("request 101 again", () -> shown(arjun) instanceof ArrivedFragment);
        arjun.findViewById(R.id.bv_arrived).performClick();
        waitUntil("delivered", () -> shown(arjun) instanceof ServiceDeliveredFragment);
        arjun.findViewById(R.id.generateBill).performClick();
        waitUntil("the car's base charge", () -> shown(arjun) instanceof OrderDetailFragment && Constants.baseAmount == 1500);
        arjun.findViewById(R.id.ll_right_container).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        waitUntil("home", () -> shown(arjun) instanceof OnlineStatusFragment);

        openScheduledRequest();
        arjun.findViewById(R.id.req_accept).performClick();
        waitUntil("the way to the customer", () -> shown(arjun) instanceof ArrivedFragment);
        arjun.findViewById(R.id.bv_arrived).performClick();
        waitUntil("delivered", () -> shown(arjun) instanceof ServiceDeliveredFragment);
        arjun.findViewById(R.id.generateBill).performClick();
        waitUntil("the bike's base charge", () -> shown(arjun) instanceof OrderDetailFragment
                && "800.00".equals(((TextView) arjun.findViewById(R.id.order_detail_cost)).getText().toString()));
        arjun.findViewById(R.id.iv_floating_add_more).performClick();
        waitUntil("the parts", () -> shown(arjun) instanceof OtherChargesFragment && Constants.checkList != null);
        arjun.findViewById(R.id.item).performClick();
        ListAdapter offered = ((ListView) arjun.findViewById(R.id.other_listView)).getAdapter();
        assertEquals(3, offered.getCount());
        assertEquals("Spark Plug", offered.getItem(0));
    }

    @Test
    public void aRequestThatCannotStartWhileAnotherIsOpenIsCancelledWithAReason() {
        ownerAssigns(server, 101, 2);
        arjun = signedIn("arjun@pelverel.test", "mech123");
        waitUntil("request 101, his open one", () -> shown(arjun) instanceof ArrivedFragment);
        openScheduledRequest();
        arjun.findViewById(R.id.req_accept).performClick();
        waitUntil("the refusal", () -> dialogWith("Can not resume request") != null);
        assertEquals(12, server.statusOf(103));

        Constants.CurrentService = "105";     // left by the screen of an earlier request
        arjun.findViewById(R.id.req_cancel).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitUntil("the cancel", () -> server.statusOf(103) == 4);
        // home, where the status reply opens the request still open
        waitUntil("request 101", () -> shown(arjun) instanceof ArrivedFragment && shownTexts(arjun).contains("PRIYA SHARMA"));
        assertEquals("Vehicle issue", server.request(103).getAsJsonObject("cancel_reason").get("title").getAsString());
        assertEquals(7, server.statusOf(105));
    }
}

/*
 * Walks a mechanic through jobs on MainActivity from acceptance to payment, asserting after each
 * step both the fragment shown and the status the ProviderServer records. The mechanic field holds
 * the activity that every helper acts on. accepted signs in once, replays a pushed request by
 * local broadcast and accepts it; arrive, estimate, addCharge, bill, cash and verify then advance
 * the flow. restart builds a new MainActivity into the same field, so a test can show that the
 * server's status reply restores the right screen. Static fields in Constants, such as baseAmount,
 * checkList and the URLs, carry state between screens and are polled or changed for a while.
 */
package com.pelverel.pelverel_business.job;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverel.pelverel_business.R;
import com.pelverel.pelverel_business.common.fragment.OnlineStatusFragment;
import com.pelverel.pelverel_business.fragment.ArrivedFragment;
import com.pelverel.pelverel_business.fragment.CheckListFragment;
import com.pelverel.pelverel_business.fragment.InvoiceFragment;
import com.pelverel.pelverel_business.fragment.OrderDetailFragment;
import com.pelverel.pelverel_business.fragment.OtherChargesFragment;
import com.pelverel.pelverel_business.fragment.PaymentCompleteFragment;
import com.pelverel.pelverel_business.fragment.PaymentMethodFragment;
import com.pelverel.pelverel_business.fragment.RequestFragment;
import com.pelverel.pelverel_business.fragment.ServiceDeliveredFragment;
import com.pelverel.pelverel_business.fragment.VerifyOtpFragment;
import com.pelverel.pelverel_business.mechanic.LocationUpdateService;
import com.pelverel.pelverel_business.mechanic.MainActivity;
import com.pelverel.pelverel_business.utility.Constants;
import com.pelverel.pelverel_business.utility.SharedPreferenceManager;
import com.pelverel.pelverel_business.utility.Utils;
import com.pelverel.stub.PusherServer;
import com.pelverel.stub.ProviderServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.pelverel.pelverel_business.TestSupport.dialogWith;
import static com.pelverel.pelverel_business.TestSupport.finish;
import static com.pelverel.pelverel_business.TestSupport.server;
import static com.pelverel.pelverel_business.TestSupport.serviceAsked;
import static com.pelverel.pelverel_business.TestSupport.signIn;
import static com.pelverel.pelverel_business.TestSupport.texts;
import static com.pelverel.pelverel_business.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The mechanic's job after accepting: on the way, delivered, estimate, bill, and payment by cash, online or dispute. */
@RunWith(RobolectricTestRunner.class)
public class MechanicJobTest {

    private ProviderServer server;
    /**
     * The activity every helper acts on. It is null until accepted or a test signs in, and is
     * replaced by restart or by direct assignment to switch screens.
     */
    private MainActivity mechanic;

    @Before
    public void setUp() {
        server = server();
    }

    private Fragment shown() {
        return mechanic.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Polls until the container holds that fragment type, then returns it cast to that type.
     */
    private <T extends Fragment> T await(final Class<T> screen) {
        waitUntil(screen.getSimpleName(), () -> screen.isInstance(shown()));
        return screen.cast(shown());
    }

    private String shownTexts() {
        return texts(shown().getView());
    }

    private void tap(int id) {
        mechanic.findViewById(id).performClick();
    }

    private String text(int id) {
        // Looks the id up only inside the current fragment's view, not the whole activity.
        return ((TextView) shown().getView().findViewById(id)).getText().toString();
    }

    /**
     * Waits for the alert that shows the given string resource and confirms it with its OK button.
     */
    private void alertOk(int message) {
        final String text = mechanic.getString(message);
        waitUntil(text, () -> dialogWith(text) != null);
        dialogWith(text).findViewById(R.id.OK).performClick();
    }

    /** The app opened again: the status reply's current request leads to its screen. */
    private MainActivity restart() {
        // setup() runs create, start and resume on a new activity; the previous one is not torn
        // down here.
        mechanic = Robolectric.buildActivity(MainActivity.class).setup().get();
        return mechanic;
    }

    /**
     * Arjun (signed in first) gets a new request for the service (handed on as MyService does) and
     * accepts it with a location fix; the location updates start.
     */
    private int accepted(int service) throws Exception {
        // Only the first call signs in; later calls within a test reuse the same activity.
        if (mechanic == null)
            mechanic = (MainActivity) signIn("arjun@pelverel.test", "mech123");
        int id = server.newRequest(1, service, false, 2);
        // The last event sent on the Pusher side is taken and replayed as a local broadcast, so
        // the request reaches the activity without a live channel.
        PusherServer.Sent pushed = server.pusher().sent().get(server.pusher().sent().size() - 1);
        assertEquals("requests.new", pushed.event());
        Bundle event = new Bundle();
        // created_at_system is set to the current Unix time before the JSON is wrapped under
        // request in the EVENT_BIND bundle.
        event.putString("request", new JSONObject(pushed.data()).put("created_at_system", Utils.getUnix()).toString());
        LocalBroadcastManager.getInstance(mechanic).sendBroadcast(new Intent(Constants.BROADCAST_EVENT).putExtra(Constants.EVENT_BIND, event));
        RequestFragment request = await(RequestFragment.class);
        // The fix is handed straight to the fragment's location callback before the accept tap.
        Location fix = new Location("fused");
        fix.setLatitude(12.95);
        fix.setLongitude(77.62);
        request.onLocationChanged(fix);
        tap(R.id.req_accept);
        await(ArrivedFragment.class);
        // Accepting moves the server status to 2 and the screen to ArrivedFragment.
        assertEquals(2, server.statusOf(id));
        assertTrue(serviceAsked(LocationUpdateService.class, false));
        return id;
    }

    private void arrive(int id) {
        tap(R.id.bv_arrived);
        await(ServiceDeliveredFragment.class);
        // Arriving moves the status to 8.
        assertEquals(8, server.statusOf(id));
    }

    /** Delivered → estimate with the base charge → the bill and the payment screen. */
    private void bill(int id) {
        // The estimate must show a 1500.00 base charge before the bill is generated, and the bill
        // moves the status to 6.
        estimate("1500.00");
        tap(R.id.bv_generate_bill);
        await(PaymentMethodFragment.class);
        assertEquals(6, server.statusOf(id));
    }

    private void estimate(String baseCharge) {
        tap(R.id.generateBill);
        // The wait needs both a set baseAmount and the expected cost text, since the total can
        // show the other charges alone first.
        await(OrderDetailFragment.class);
        // (the total shows the other charges alone until the fetched base charge joins them)
        waitUntil("the base charge", () -> Constants.baseAmount != -1 && baseCharge.equals(text(R.id.order_detail_cost)));
    }

    private void pick(int position) {
        ((ListView) mechanic.findViewById(R.id.other_listView)).performItemClick(null, position, position);
    }

    /**
     * Opens the charge editor, waits for the sellable checklist, picks an item and a quantity from
     * the shared other_listView, then saves back to the order screen.
     */
    private void addCharge(int item, int qty) {
        tap(R.id.iv_floating_add_more);
        await(OtherChargesFragment.class);
        waitUntil("the sellable checklist", () -> Constants.checkList != null);
        tap(R.id.item);
        pick(item);
        tap(R.id.qty);
        // Quantities start at 1 in the list, so qty 2 picks position 1.
        pick(qty - 1);
        tap(R.id.save_other);
        await(OrderDetailFragment.class);
    }

    private void cash() {
        tap(R.id.iv_cash);
        // Cash needs the confirmation dialog's gps_OK button before VerifyOtpFragment appears.
        dialogWith(mechanic.getString(R.string.cash_alert)).findViewById(R.id.gps_OK).performClick();
        await(VerifyOtpFragment.class);
    }

    private void verify(String otp) {
        ((EditText) mechanic.findViewById(R.id.et_otp)).setText(otp);
        tap(R.id.bv_verify_otp);
    }

    @After
    public void tearDown() {
        finish();
    }

    @Test
    public void cashJobFromAcceptToPaymentCompleteWithChargesReceiptAndResume() throws Exception {
        int id = accepted(1);
        // Service 1 leads to the customer's request, whose name the screen shows upper-cased.
        assertTrue(shownTexts().contains("PRIYA SHARMA"));

        tap(R.id.phone_call);
        // The call button starts an intent with the customer's number as a tel: URI.
        assertEquals("tel:+919812345601", shadowOf(mechanic).getNextStartedActivity().getDataString());
        Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=12.9352,77.6146")).setPackage("com.google.android.apps.maps");
        ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new ActivityInfo();
        maps.activityInfo.packageName = "com.google.android.apps.maps";
        maps.activityInfo.name = "Maps";
        // A handler is registered for the navigation intent so the app finds one; filterEquals
        // then compares the action, data, type, package and categories of what was started.
        shadowOf(mechanic.getPackageManager()).addResolveInfoForIntent(navigation, maps);
        tap(R.id.track_req);
        // The track dialog is found by the address it shows.
        dialogWith("80 Feet Road, Koramangala, Bengaluru").findViewById(R.id.track_OK).performClick();
        assertTrue(navigation.filterEquals(shadowOf(mechanic).getNextStartedActivity()));

        tap(R.id.view_checklist);
        await(CheckListFragment.class);
        final View list = mechanic.findViewById(R.id.rv_check_list);
        waitUntil("the checklist rows", () -> {
            // The list is measured and laid out on each poll so that its rows are bound and their
            // text can be read.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 5000);
            return shownTexts().contains("Engine Oil (1 L)\nRs \n450");
        });
        // Spark Plug is not among this car request's checklist items; it appears on the bike
        // request in the next test.
        assertFalse(shownTexts().contains("Spark Plug"));
        tap(R.id.custom_back_icon);
        await(ArrivedFragment.class);

        // with a GPS fix on the device, Arrived reports it
        Location there = new Location(LocationManager.GPS_PROVIDER);
        there.setLatitude(12.9353);
        there.setLongitude(77.6147);
        // Fine location permission, an enabled GPS provider and a last known location are all set
        // before arriving, so the server records latitude 12.9353 for user 2.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) mechanic.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, there);
        arrive(id);
        assertEquals(12.9353, server.locationOf(2).get("lat").getAsDouble(), 1e-9);
        estimate("1500.00");
        // A base charge of 1500.00 plus item 0 at quantity 2 (900.00, so 450 each) gives 2400.00.
        addCharge(0, 2);
        assertTrue(shownTexts().contains("Engine Oil (1 L)\n2\n900.00"));
        assertEquals("2400.00", text(R.id.order_detail_cost));
        // Item 1 at quantity 1 adds 250.00, for 2650.00.
        addCharge(1, 1);
        assertEquals("2650.00", text(R.id.order_detail_cost));
        // the second row (after the six fixed children) is edited, then deleted from the toolbar
        ViewGroup rows = (ViewGroup) mechanic.findViewById(R.id.ll_scroll_container);
        // Children 0 to 5 are fixed, so the two charge rows sit at 6 and 7; index 7 is the second
        // row, Oil Filter.
        rows.getChildAt(7).findViewById(R.id.other_edit).performClick();
        await(OtherChargesFragment.class);
        assertEquals("Oil Filter", text(R.id.item));
        // On the edit screen the toolbar's right control deletes the row, bringing the total back
        // to 2400.00.
        tap(R.id.ll_right_container);
        await(OrderDetailFragment.class);
        assertFalse(shownTexts().contains("Oil Filter"));
        assertEquals("2400.00", text(R.id.order_detail_cost));
        tap(R.id.bv_generate_bill);
        await(PaymentMethodFragment.class);
        assertEquals(6, server.statusOf(id));

        // A fresh activity returns to PaymentMethodFragment from the server's status reply.
        restart();
        await(PaymentMethodFragment.class);
        // On the payment screen the toolbar's right control opens the receipt.
        tap(R.id.ll_right_container);
        InvoiceFragment receipt = await(InvoiceFragment.class);
        waitUntil("the receipt", () -> shownTexts().contains("Engine Oil (1 L)\n2\n900.00"));
        // Tax is 18% of 2400.00, which is 432.00, so the total is 2832.00 with 0.00 rounding and a
        // final 2832.
        assertTrue(shownTexts().contains("Tax (18%)\n\n432.00"));
        assertEquals("2832.00", text(R.id.tv_total2));
        assertEquals("0.00", text(R.id.tv_rounding2));
        assertEquals("2832", text(R.id.invoice_final_total2));
        receipt.getView().findViewById(R.id.bv_close).performClick();
        await(PaymentMethodFragment.class);

        // Choosing cash moves the status to 10; after another restart the OTP screen returns,
        // showing the request number.
        cash();
        assertEquals(10, server.statusOf(id));
        restart();
        await(VerifyOtpFragment.class);
        assertTrue(shownTexts().contains("PLV-" + id));
        // The OTP the server issued verifies the payment and moves the status to 7.
        verify(server.otpOf(id));
        await(PaymentCompleteFragment.class);
        assertEquals(mechanic.getString(R.string.verified_payment), text(R.id.tv_verified1));
        assertEquals(7, server.statusOf(id));

        tap(R.id.go_home);
        await(OnlineStatusFragment.class);
        // Going home clears the stored event state.
        assertEquals("", SharedPreferenceManager.getEventState(mechanic));
        assertTrue(serviceAsked(LocationUpdateService.class, true));
    }

    /**
     * A car request cancelled on its estimate leaves neither its parts nor its base charge to the
     * bike request; whose part, added while its base charge could not be fetched, is counted with it.
     */
    @Test
    public void aBikeRequestAcceptedAfterACarRequestCancelledOnItsEstimateGetsOnlyItsOwnPartsAndCharges() throws Exception {
        int car = accepted(1);
        // The car request's checklist is opened so that Constants.checkList holds its parts before
        // the request is cancelled.
        tap(R.id.view_checklist);
        await(CheckListFragment.class);
        waitUntil("the car's parts", () -> String.valueOf(Constants.checkList).contains("Engine Oil"));
        tap(R.id.custom_back_icon);
        await(ArrivedFragment.class);
        arrive(car);
        estimate("1500.00");
        tap(R.id.ll_right_container);
        // On the estimate, the toolbar's right control opens a list whose item 2 ends the request
        // with status 4 and returns to the status screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        await(OnlineStatusFragment.class);
        assertEquals(4, server.statusOf(car));

        // Service 4 is the bike request, accepted on the same activity.
        int bike = accepted(4);
        arrive(bike);
        // no network: neither the base charge nor the parts come, and no part is offered
        String charges = Constants.URL_BASE_CHARGE, parts = Constants.URL_GET_CHECKLIST;
        // Both URLs point at port 1 on the loopback address, where the fetches fail with the
        // time-out alert; the originals are kept to be restored.
        Constants.URL_BASE_CHARGE = Constants.URL_GET_CHECKLIST = "http://127.0.0.1:1/";
        tap(R.id.generateBill);
        await(OrderDetailFragment.class);
        alertOk(R.string.time_out_error);
        tap(R.id.iv_floating_add_more);
        await(OtherChargesFragment.class);
        alertOk(R.string.time_out_error);
        tap(R.id.item);
        // With the checklist not fetched and nothing kept from the car, the item list is empty.
        assertEquals(0, ((ListView) mechanic.findViewById(R.id.other_listView)).getAdapter().getCount());
        // The checklist URL is restored first and the base charge URL only after a third time-out
        // alert, so the part is added while the base charge is still missing.
        Constants.URL_GET_CHECKLIST = parts;
        tap(R.id.custom_back_icon);
        await(OrderDetailFragment.class);
        alertOk(R.string.time_out_error);
        Constants.URL_BASE_CHARGE = charges;
        addCharge(0, 1);
        // Once fetched the base charge is 800, and the total still counts the part added earlier:
        // 800 + 150 = 950.00.
        waitUntil("the base charge", () -> Constants.baseAmount == 800);
        assertTrue(shownTexts().contains("Spark Plug\n1\n150.00"));
        assertEquals("950.00", text(R.id.order_detail_cost));
        tap(R.id.bv_generate_bill);
        await(PaymentMethodFragment.class);
        // the bike service and the Spark Plug, with 18% tax
        assertEquals(1121, server.request(bike).getAsJsonObject("invoice").get("total_final").getAsInt());
    }

    @Test
    public void onlineJobClosesOnlyOnceTheCustomerHasPaid() throws Exception {
        int id = accepted(1);
        arrive(id);
        bill(id);
        tap(R.id.iv_online);
        // Paying online before the server marks the request paid shows the not-done alert and
        // leaves the status at 6.
        alertOk(R.string.online_payment_not_done);
        assertEquals(6, server.statusOf(id));

        server.markPaidOnline(id);
        tap(R.id.iv_online);
        await(PaymentCompleteFragment.class);
        assertEquals(mechanic.getString(R.string.verified_payment), text(R.id.tv_verified1));
        assertEquals(7, server.statusOf(id));
    }

    @Test
    public void resumedRequestOnDeliveredIsBilledAndDisputed() {
        // This account signs in with request 104 already delivered, so the status reply opens
        // ServiceDeliveredFragment directly.
        mechanic = (MainActivity) signIn("suresh@pelverel.test", "mech456");
        await(ServiceDeliveredFragment.class);
        assertTrue(shownTexts().contains("AMIT PATEL"));
        bill(104);

        tap(R.id.raise_dispute);
        // The wait requires the latest alert to be showing and titled Raise dispute, since another
        // alert may have been the latest before.
        waitUntil("the dispute reasons", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "Raise dispute".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog reasons = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Customer disputes the charges", shadowOf(reasons).getItems()[1].toString());
        // Reason 1 becomes the dispute title stored on the server, and the status becomes 9.
        shadowOf(reasons).clickOnItem(1);
        await(PaymentCompleteFragment.class);
        assertEquals("Dispute raised for request PLV-104.", text(R.id.tv_verified1));
        assertEquals(9, server.statusOf(104));
        assertEquals("Customer disputes the charges", server.request(104).getAsJsonObject("dispute").get("title").getAsString());
    }

    @Test
    public void billGeneratedElsewhereAndWrongOrExpiredOtpAreRefused() throws Exception {
        int id = accepted(1);
        arrive(id);
        estimate("1500.00");
        // Two activities are kept: the first still on the estimate, the second restarted on the
        // delivered screen and billed.
        MainActivity first = mechanic;
        restart();
        await(ServiceDeliveredFragment.class);
        bill(id);
        MainActivity second = mechanic;

        mechanic = first;
        // The first activity's bill attempt comes after the bill already exists and is refused
        // with the already_generated alert.
        tap(R.id.bv_generate_bill);
        alertOk(R.string.already_generated);

        mechanic = second;
        cash();
        // A wrong OTP and then the right but expired OTP are both refused, and the status stays at
        // 10.
        verify("0000");
        alertOk(R.string.invalid_otp);
        server.expireOtp(id);
        verify(server.otpOf(id));
        alertOk(R.string.error_expire_otp);
        assertEquals(10, server.statusOf(id));

        // Resending sets Constants.ResendState and the otp_resent message, and the newly issued
        // OTP then verifies the payment.
        tap(R.id.bv_resend_otp);
        waitUntil("the new OTP", () -> mechanic.getString(R.string.otp_resent).equals(text(R.id.tv_otp_message)));
        assertTrue(Constants.ResendState);
        verify(server.otpOf(id));
        await(PaymentCompleteFragment.class);
        assertEquals(7, server.statusOf(id));
    }
}

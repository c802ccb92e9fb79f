package com.pelverel.pelverel_business.workshopOwner;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;
import com.pelverel.pelverel_business.R;
import com.pelverel.pelverel_business.common.fragment.AboutFragment;
import com.pelverel.pelverel_business.common.fragment.MyPayments;
import com.pelverel.pelverel_business.common.fragment.OnlineStatusFragment;
import com.pelverel.pelverel_business.common.fragment.SupportFragment;
import com.pelverel.pelverel_business.utility.SharedPreferenceManager;
import com.pelverel.pelverel_business.utility.Utils;
import com.pelverel.pelverel_business.workshopOwner.fragment.DashBoardFragment;
import com.pelverel.pelverel_business.workshopOwner.fragment.MyMechanics;
import com.pelverel.stub.ProviderServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Locale;

import static com.pelverel.pelverel_business.TestSupport.dialogWith;
import static com.pelverel.pelverel_business.TestSupport.finish;
import static com.pelverel.pelverel_business.TestSupport.server;
import static com.pelverel.pelverel_business.TestSupport.signIn;
import static com.pelverel.pelverel_business.TestSupport.startNext;
import static com.pelverel.pelverel_business.TestSupport.texts;
import static com.pelverel.pelverel_business.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The workshop owner's jobs on his screen, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OwnerJobsTest {

    private ProviderServer server;
    private final List<MainActivityWorkshopOwner> owners = new ArrayList<>();

    @Before
    public void setUp() {
        server = server();
    }

    /**
     * The test is over: the owner is offline and the system destroys his screens and MyService
     * (which closes its socket), so nothing of this test hears the next one.
     */
    @After
    public void tearDown() {
        SharedPreferenceManager.saveOnlineStatus(RuntimeEnvironment.getApplication(), false);
        for (MainActivityWorkshopOwner owner : owners) {
            if (owner.mPelverelService != null)
                owner.mPelverelService.onDestroy();
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(owner);
        }
        finish();
    }

    private static Fragment shown(MainActivityWorkshopOwner owner) {
        return owner.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private MainActivityWorkshopOwner owner() {
        owners.add((MainActivityWorkshopOwner) signIn("owner@pelverel.test", "owner123"));
        return owners.get(owners.size() - 1);
    }

    /** The popup on show on the owner's screen whose texts contain text, or null. */
    private static Dialog popup(Activity owner, String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && ((ContextWrapper) dialog.getContext()).getBaseContext() == owner
                    && texts(dialog.getWindow().getDecorView()).contains(text))
                return dialog;
        return null;
    }

    /** Picks a drawer item and waits for its screen. */
    private static void open(final MainActivityWorkshopOwner owner, int item, final Class<?> screen) {
        final Fragment before = shown(owner);
        shadowOf((ListView) owner.findViewById(R.id.list_slidermenu)).performItemClick(item);
        waitUntil(screen.getSimpleName(), () -> screen.isInstance(shown(owner)) && shown(owner) != before);
    }

    /** The owner gone online on his status screen, his Pusher channel subscribed. */
    private MainActivityWorkshopOwner onlineOwner() {
        final MainActivityWorkshopOwner owner = owner();
        open(owner, 1, OnlineStatusFragment.class);
        waitUntil("the status reply", () -> dialogWith("Please wait...") == null);
        owner.findViewById(R.id.go_onOff).performClick();
        waitUntil("the Pusher channel", () -> server.pusher().isSubscribed(ProviderServer.channelOf(1)));
        return owner;
    }

    private static String list(Activity activity, int id) {
        return texts(activity.findViewById(id));
    }

    /** The card of a list that shows text, scrolling the list to it; null if none does. */
    private static View card(Activity activity, int id, String text) {
        RecyclerView list = (RecyclerView) activity.findViewById(id);
        for (int i = 0; list != null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            for (int c = 0; c < list.getChildCount(); c++)
                if (texts(list.getChildAt(c)).contains(text))
                    return list.getChildAt(c);
        }
        return null;
    }

    private static String first(Activity activity, int id) {
        View card = card(activity, id, "");
        return card == null ? "" : texts(card);
    }

    private MainActivityWorkshopOwner ownerOnDashboard() {
        final MainActivityWorkshopOwner owner = owner();
        waitUntil("the dashboard's lists", () -> first(owner, R.id.new_list).contains("PLV-101")
                && first(owner, R.id.ongoing_list).contains("PLV-104") && first(owner, R.id.past_list).contains("PLV-105"));
        return owner;
    }

    /** One card of each kind bound to every row in turn, twice round, as a scrolling list rebinds them: each shows what a new card shows. */
    @SuppressWarnings("unchecked")
    private static void assertRecycledCardsShowTheirRow(RecyclerView list) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        Map<Integer, RecyclerView.ViewHolder> cards = new HashMap<>();
        for (int i = 0; i < 2 * adapter.getItemCount(); i++) {
            int row = i % adapter.getItemCount();
            RecyclerView.ViewHolder card = cards.computeIfAbsent(adapter.getItemViewType(row), type -> adapter.createViewHolder(list, type));
            RecyclerView.ViewHolder fresh = adapter.createViewHolder(list, adapter.getItemViewType(row));
            adapter.bindViewHolder(card, row);
            adapter.bindViewHolder(fresh, row);
            assertEquals(texts(fresh.itemView), texts(card.itemView));
        }
    }

    private int amount(int request, String key) {
        return server.request(request).get(key).getAsInt();
    }

    @Test
    public void dashboardShowsNewOngoingAndPastRequestsAndTakesNewOnes() {
        final MainActivityWorkshopOwner owner = onlineOwner();
        open(owner, 0, DashBoardFragment.class);
        assertEquals("Dashboard", ((TextView) owner.findViewById(R.id.toolbar_title)).getText().toString());
        waitUntil("the new requests", () -> first(owner, R.id.new_list).contains("PLV-101"));
        waitUntil("the ongoing requests", () -> first(owner, R.id.ongoing_list).contains("PLV-104"));
        waitUntil("the past requests", () -> first(owner, R.id.past_list).contains("PLV-105"));
        assertTrue(first(owner, R.id.new_list).contains("Assign Request"));
        assertTrue(first(owner, R.id.ongoing_list).contains("Arrived") && first(owner, R.id.ongoing_list).contains("Suresh Nair"));
        assertTrue(first(owner, R.id.past_list).contains("Service Closed"));
        assertNotNull(card(owner, R.id.new_list, "PLV-110"));
        assertNotNull(card(owner, R.id.past_list, "PLV-109"));

        final int pushed = server.newRequest(3, 4, false);
        waitUntil("the pushed request on top", () -> first(owner, R.id.new_list).contains("PLV-" + pushed));
        assertNotNull(card(owner, R.id.new_list, "PLV-110"));

        // told to a mechanic only: the owner sees it when he pulls the list down
        final int quiet = server.newRequest(2, 2, false, 2);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) owner.findViewById(R.id.swipeContainer);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        waitUntil("the refreshed list", () -> card(owner, R.id.new_list, "PLV-" + quiet) != null);
        assertNotNull(card(owner, R.id.new_list, "PLV-" + pushed));
    }

    @Test
    public void assignedRequestShowsOnTheDashboardAsOnTheWay() {
        final MainActivityWorkshopOwner owner = ownerOnDashboard();
        card(owner, R.id.new_list, "PLV-101").findViewById(R.id.assign_req_button).performClick();
        waitUntil("the assign screen", () -> shadowOf(owner).peekNextStartedActivity() != null);
        assertEquals("assign", shadowOf(owner).peekNextStartedActivity().getAction());
        final AssignRequestActivity assign = (AssignRequestActivity) startNext(owner);
        String shownTexts = texts(assign.getWindow().getDecorView());
        assertTrue(shownTexts, shownTexts.contains("Assign PLV-101: General Service") && shownTexts.contains("Vikram Singh\n(offline)")
                && shownTexts.contains("Arjun Kumar\n1.1 km") && shownTexts.contains("Suresh Nair\n5.6 km\nPLV-104(Arrived)"));

        card(assign, R.id.rv_assign_mechanics, "Arjun Kumar").performClick();
        waitUntil("the owner's screen", () -> shadowOf(assign).peekNextStartedActivity() != null);
        Intent back = shadowOf(assign).getNextStartedActivity();
        assertEquals(MainActivityWorkshopOwner.class.getName(), back.getComponent().getClassName());
        assertEquals("recreate", back.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());
        assertEquals(2, server.statusOf(101));

        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(owner, back);
        waitUntil("the request on the way", () -> first(owner, R.id.ongoing_list).contains("PLV-101"));
        assertTrue(first(owner, R.id.ongoing_list).contains("On the way") && first(owner, R.id.ongoing_list).contains("Arjun Kumar"));
        assertNull(card(owner, R.id.new_list, "PLV-101"));
    }

    @Test
    public void assignSaysWhenNoMechanicIsFoundOrTheRequestIsGone() {
        final MainActivityWorkshopOwner owner = onlineOwner();
        open(owner, 0, DashBoardFragment.class);
        waitUntil("the new requests", () -> first(owner, R.id.new_list).contains("PLV-101"));
        JsonObject unknown = server.request(101);
        unknown.addProperty("id", 999);
        unknown.addProperty("number", "PLV-999");
        unknown.addProperty("ttl", 30);
        server.push(1, "requests.new", unknown);
        waitUntil("the pushed request", () -> first(owner, R.id.new_list).contains("PLV-999"));
        card(owner, R.id.new_list, "PLV-999").findViewById(R.id.assign_req_button).performClick();
        waitUntil("the no mechanics alert", () -> dialogWith("No mechanics found for assigning the request.") != null);
        assertNull(shadowOf(owner).peekNextStartedActivity());

        card(owner, R.id.new_list, "PLV-101").findViewById(R.id.assign_req_button).performClick();
        waitUntil("the assign screen", () -> shadowOf(owner).peekNextStartedActivity() != null);
        AssignRequestActivity assign = (AssignRequestActivity) startNext(owner);
        server.customerCancels(101);
        card(assign, R.id.rv_assign_mechanics, "Arjun Kumar").performClick();
        waitUntil("the assign error", () -> dialogWith("Request can't not be assigned") != null);
        assertNull(shadowOf(assign).peekNextStartedActivity());
        assertEquals(3, server.statusOf(101));
    }

    @Test
    public void ongoingAndPastCardsOpenTheirRequest() {
        MainActivityWorkshopOwner owner = ownerOnDashboard();
        card(owner, R.id.ongoing_list, "PLV-104").findViewById(R.id.status_button).performClick();
        Activity ongoing = startNext(owner);
        assertTrue(ongoing instanceof OngoingRequestActivity);
        String shownTexts = texts(ongoing.getWindow().getDecorView());
        assertEquals("Request PLV-104\n" + Utils.getInstance(ongoing).parseDateUnix(1714630200) + "\nArrived\nService: General Service\n"
                + "Vehicle: Hyundai i20 Asta 1.4, KA03MN5678\nCustomer: Amit Patel\nMechanic: Suresh Nair\nAmount: 1500\n", shownTexts);

        card(owner, R.id.past_list, "PLV-105").findViewById(R.id.status_button).performClick();
        Activity past = startNext(owner);
        assertTrue(past instanceof PastRequestActivity);
        shownTexts = texts(past.getWindow().getDecorView());
        assertTrue(shownTexts, shownTexts.contains("Request PLV-105\n") && shownTexts.contains("Service Closed\n")
                && shownTexts.contains("Mechanic: Arjun Kumar\nAmount: " + amount(105, "amount")));
    }

    @Test
    public void cancellationPopupsTellWhoCancelledAndOkReloadsTheDashboard() {
        final MainActivityWorkshopOwner owner = onlineOwner();
        open(owner, 0, DashBoardFragment.class);
        open(owner, 3, MyMechanics.class);
        owner.findViewById(R.id.custom_back_icon).performClick();
        waitUntil("the dashboard again", () -> first(owner, R.id.new_list).contains("PLV-101")
                && first(owner, R.id.ongoing_list).contains("PLV-104"));

        server.customerCancels(101);
        String byCustomer = "The request no. PLV-101 has been cancelled by the customer.";
        waitUntil("the customer's cancellation", () -> popup(owner, byCustomer) != null);
        popup(owner, byCustomer).findViewById(R.id.cancelling_ok).performClick();
        waitUntil("the reloaded new requests", () -> first(owner, R.id.new_list).contains("PLV-102"));
        // among the past requests now, with no mechanic
        waitUntil("the reloaded past requests", () -> first(owner, R.id.past_list).contains("PLV-101"));
        assertRecycledCardsShowTheirRow((RecyclerView) owner.findViewById(R.id.past_list));

        server.mechanicCancels(104, null);
        String byMechanic = "The request no. PLV-104 has been cancelled by Suresh Nair.";
        waitUntil("the mechanic's cancellation", () -> popup(owner, byMechanic) != null);
        popup(owner, byMechanic).findViewById(R.id.cancelling_ok).performClick();
        waitUntil("the reloaded ongoing requests", () -> list(owner, R.id.ongoing_list).contains("No ongoing requests."));
    }

    @Test
    public void dashboardActivityOpensTheOwnersDashboard() {
        owner();
        Activity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        MainActivityWorkshopOwner owner = (MainActivityWorkshopOwner) startNext(dashboard);
        owners.add(owner);
        assertTrue(shown(owner) instanceof DashBoardFragment);
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void myMechanicsShowsTheirStateCallsMapsAndOpensDetails() {
        final MainActivityWorkshopOwner owner = owner();
        open(owner, 3, MyMechanics.class);
        waitUntil("the mechanics", () -> list(owner, R.id.rv_my_mechanics).contains("Suresh Nair"));
        String shownTexts = list(owner, R.id.rv_my_mechanics);
        assertTrue(shownTexts, shownTexts.contains("Arjun Kumar\n(Available for requests)\nLast updated: 2024-05-02 09:15:00")
                && shownTexts.contains("Vikram Singh\n(offline)") && shownTexts.contains("Suresh Nair\nPLV-104(Arrived)"));

        View arjun = card(owner, R.id.rv_my_mechanics, "Arjun Kumar");
        arjun.findViewById(R.id.ll_action_call).performClick();
        Intent dial = shadowOf(owner).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+919876500002", dial.getData().toString());

        Intent map = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:12.9352,77.6245?q=12.9352,77.6245")).setPackage("com.google.android.apps.maps");
        ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new ActivityInfo();
        maps.activityInfo.packageName = "com.google.android.apps.maps";
        maps.activityInfo.name = "Maps";
        shadowOf(owner.getPackageManager()).addResolveInfoForIntent(map, maps);
        arjun.findViewById(R.id.ll_loc_call).performClick();
        assertEquals(map.getData(), shadowOf(owner).getNextStartedActivity().getData());

        arjun.performClick();
        Activity details = startNext(owner);
        assertTrue(details instanceof MechanicDetailsActivity);
        assertEquals("Arjun Kumar\n+919876500002\nAvailable for requests\nLast updated: 2024-05-02 09:15:00\n",
                texts(details.getWindow().getDecorView()));

        // back on the list from another screen, it shows the mechanics as they are now
        server.setOnline(2, false);
        open(owner, 4, MyPayments.class);
        owner.findViewById(R.id.custom_back_icon).performClick();
        waitUntil("the list again", () -> list(owner, R.id.rv_my_mechanics).contains("Arjun Kumar\n(offline)"));
    }

    @Test
    public void myPaymentsTotalsTheClosedAndDisputedRequests() {
        final MainActivityWorkshopOwner owner = owner();
        open(owner, 4, MyPayments.class);
        waitUntil("the payments", () -> list(owner, R.id.rcv_payment_history_list).contains("PLV-106"));
        String rows = list(owner, R.id.rcv_payment_history_list);
        assertTrue(rows, rows.contains("PLV-105") && rows.contains("Service Closed") && rows.contains("Dispute Raised") && !rows.contains("PLV-104"));
        NumberFormat number = NumberFormat.getNumberInstance(Locale.US);
        assertEquals(number.format(amount(105, "amount") + amount(106, "amount")), ((TextView) owner.findViewById(R.id.txt_total_amount)).getText().toString());
        assertEquals(number.format(amount(105, "pelverel_amount") + amount(106, "pelverel_amount")),
                ((TextView) owner.findViewById(R.id.txt_pelverel_value_total)).getText().toString());
        assertEquals(number.format(amount(105, "provider_amount") + amount(106, "provider_amount")),
                ((TextView) owner.findViewById(R.id.txt_provider_value_total)).getText().toString());
    }

    private static TextView withText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void supportListsTheContactsWithDialerAndMail() {
        final MainActivityWorkshopOwner owner = owner();
        open(owner, 5, SupportFragment.class);
        waitUntil("the contacts", () -> list(owner, R.id.ll_support_scroll_container).contains("help.mumbai@pelverel.test"));
        assertEquals("Global\n+91 80 4567 8900\nsupport@pelverel.test\nBengaluru\n+91 80 4567 8901\n1800 425 1234\nblr@pelverel.test\n"
                + "Mumbai\n+91 22 6123 4500\nmumbai@pelverel.test\nhelp.mumbai@pelverel.test\n", list(owner, R.id.ll_support_scroll_container));

        withText(owner.findViewById(R.id.ll_support_scroll_container), "1800 425 1234").performClick();
        Intent dial = shadowOf(owner).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:1800 425 1234", dial.getData().toString());

        withText(owner.findViewById(R.id.ll_support_scroll_container), "blr@pelverel.test").performClick();
        Intent chooser = shadowOf(owner).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("blr@pelverel.test", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void aboutShowsTermsAndPrivacyInTheWebView() {
        MainActivityWorkshopOwner owner = owner();
        open(owner, 6, AboutFragment.class);
        owner.findViewById(R.id.tv_about_terms).performClick();
        WebView web = (WebView) owner.findViewById(R.id.webView);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals("http://www.appvendor.example/terms.php", shadowOf(web).getLastLoadedUrl());

        owner.findViewById(R.id.custom_back_icon).performClick();
        open(owner, 6, AboutFragment.class);
        owner.findViewById(R.id.tv_about_policy).performClick();
        assertEquals("http://www.appvendor.example/privacy.php", shadowOf((WebView) owner.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    private static int dot(MainActivityWorkshopOwner owner) {
        return shadowOf(((ImageView) owner.findViewById(R.id.userOnOff)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void yourStatusGoesOnlineAndOfflineAndFollowsTheStandInOnOpen() {
        final MainActivityWorkshopOwner owner = owner();
        open(owner, 1, OnlineStatusFragment.class);
        waitUntil("the status reply", () -> dialogWith("Please wait...") == null);
        final Button go = (Button) owner.findViewById(R.id.go_onOff);
        assertEquals("Go Online", go.getText().toString());
        go.performClick();
        waitUntil("online", () -> go.getText().toString().equals("Go Offline"));
        assertTrue(server.isOnline(1));
        final TextView connection = (TextView) owner.findViewById(R.id.status_connection);
        waitUntil("the Pusher connection", () -> connection.getText().toString().equals("and connected")
                && server.pusher().isSubscribed(ProviderServer.channelOf(1)));

        go.performClick();
        waitUntil("offline", () -> go.getText().toString().equals("Go Online"));
        assertFalse(server.isOnline(1));
        assertTrue(texts(shown(owner).getView()).contains("Offline!"));

        // gone online elsewhere: on open the screen and the drawer's dot follow the stand-in
        server.setOnline(1, true);
        open(owner, 1, OnlineStatusFragment.class);
        final Button again = (Button) owner.findViewById(R.id.go_onOff);
        waitUntil("the online state", () -> again.getText().toString().equals("Go Offline"));
        assertEquals(R.drawable.ellipse_green, dot(owner));
    }

    @Test
    public void yourStatusSaysAlreadyOnlineAndPromptsForAnUpdate() {
        final MainActivityWorkshopOwner owner = owner();
        open(owner, 1, OnlineStatusFragment.class);
        waitUntil("the status reply", () -> dialogWith("Please wait...") == null);
        server.setOnline(1, true);
        owner.findViewById(R.id.go_onOff).performClick();
        waitUntil("the already online alert", () -> dialogWith("You are already online.") != null);
        server.setOnline(1, false);

        server.setAppUpdate(true, false);
        open(owner, 1, OnlineStatusFragment.class);
        waitUntil("the update prompt", () -> dialogWith("Update available") != null);
        Dialog update = dialogWith("Update available");
        update.findViewById(R.id.update_cancel).performClick();
        assertFalse(update.isShowing());

        server.setAppUpdate(true, true);
        open(owner, 1, OnlineStatusFragment.class);
        waitUntil("the forced update prompt", () -> dialogWith("Update available") != null);
        Dialog forced = dialogWith("Update available");
        assertEquals(View.GONE, forced.findViewById(R.id.update_cancel).getVisibility());
        forced.findViewById(R.id.update).performClick();
        assertEquals("market://details?id=com.pelverel.pelverel_business", shadowOf(owner).getNextStartedActivity().getDataString());
        forced.findViewById(R.id.update_cancel).performClick();
        assertTrue(owner.isFinishing());
    }
}

package com.pelverel.pelverel_business.mechanic;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverel.pelverel_business.R;
import com.pelverel.pelverel_business.common.fragment.OnlineStatusFragment;
import com.pelverel.pelverel_business.utility.Constants;
import com.pelverel.pelverel_business.utility.SharedPreferenceManager;
import com.pelverel.pelverel_business.utility.Utils;
import com.pelverel.stub.ProviderServer;
import com.pelverel.stub.PusherServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static com.pelverel.pelverel_business.TestSupport.finish;
import static com.pelverel.pelverel_business.TestSupport.signIn;
import static com.pelverel.pelverel_business.TestSupport.texts;
import static com.pelverel.pelverel_business.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The mechanic's screens as the tests under this package drive them. */
final class MechanicScreens {

    private MechanicScreens() {
    }

    static Fragment shown(Activity activity) {
        return ((MainActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static String shownTexts(Activity activity) {
        return texts(shown(activity).getView());
    }

    private static MainActivity last;

    /** Signs in through the login screen; the mechanic's screen opens. */
    static MainActivity signedIn(String login, String password) {
        last = (MainActivity) signIn(login, password);
        return last;
    }

    /**
     * After a test: the calls still on their way are answered (an answer left in the main looper
     * is dropped with it, and Volley then holds back every later call to the same URL), and the
     * channel of the last mechanic signed in closes for good, as going offline does, so that no
     * later test gets his events.
     */
    static void cleanUp() {
        for (int i = 0; i < 100 && loading(); i++)
            idle();
        final MainActivity mechanic = last;
        last = null;
        if (mechanic != null && mechanic.mServiceBound) {
            SharedPreferenceManager.saveOnlineStatus(mechanic, false);
            mechanic.mPelverelService.disConnectPusher();
            for (int i = 0; i < 100 && SharedPreferenceManager.isPusherConnected(mechanic); i++)
                idle();
        }
        finish();
    }

    private static boolean loading() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof ProgressDialog && dialog.isShowing())
                return true;
        return false;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        SystemClock.sleep(20);
    }

    /** Signs in and waits for Your Status with the status the server gave. */
    static MainActivity home(String login, String password) {
        final MainActivity mechanic = signedIn(login, password);
        waitUntil("Your Status", () -> shown(mechanic) instanceof OnlineStatusFragment
                && mechanic.getSupportFragmentManager().getBackStackEntryCount() == 0);
        return mechanic;
    }

    static void drawerItem(MainActivity mechanic, int position) {
        shadowOf((ListView) mechanic.findViewById(R.id.list_slidermenu)).performItemClick(position);
    }

    /** The list row (laid out as on screen) whose texts contain text. */
    static View row(RecyclerView list, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 10000);
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(text))
                return list.getChildAt(i);
        return null;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The data of the last event the stand-in pushed to the user. */
    static JSONObject pushed(ProviderServer server, int userId, String event) {
        String data = null;
        for (PusherServer.Sent sent : server.pusher().sent())
            if (sent.channel().equals(ProviderServer.channelOf(userId)) && sent.event().equals(event))
                data = sent.data();
        try {
            return new JSONObject(data);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands the screen a local broadcast, as MyService sends it when an event comes in. */
    static void hand(Activity screen, String action, String key, String name, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(name, value);
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(action).putExtra(key, bundle));
    }

    /** The requests.new the stand-in pushed last to the user, handed on as MyService does it. */
    static void handNewRequest(Activity screen, ProviderServer server, int userId) {
        JSONObject request = pushed(server, userId, "requests.new");
        try {
            request.put("created_at_system", Utils.getUnix());
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        hand(screen, Constants.BROADCAST_EVENT, Constants.EVENT_BIND, "request", request.toString());
    }

    /** Another user's call to the stand-in (the owner, another mechanic); returns the HTTP status. */
    static int call(ProviderServer server, String method, String token, String path, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("PELVEREL-API-TOKEN", token);
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            connection.disconnect();
            return code;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The owner assigns the request to the mechanic. */
    static void ownerAssigns(ProviderServer server, int requestId, int mechanicId) {
        assertEquals(200, call(server, "POST", "tok-owner-1", "provider/requests/" + requestId + "/assign", "{\"mechanic_id\":" + mechanicId + "}"));
    }
}

package com.pelverel.pelverel_business;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.pelverel.pelverel_business.common.LoginActivity;
import com.pelverel.pelverel_business.pusher.MyService;
import com.pelverel.pelverel_business.utility.Constants;
import com.pelverel.pelverel_business.utility.SharedPreferenceManager;
import com.pelverel.pelverel_business.utility.VolleyUtils;
import com.pusher.client.Pusher;
import com.pusher.client.connection.ConnectionState;
import com.pelverel.stub.ProviderServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Drives the app's screens against the stand-in server (stubs/). */
public final class TestSupport {

    private TestSupport() {
    }

    private static MyService service;

    /** The stand-in, back at the data file's state; and a bind to MyService reaches a created one, as on a device. */
    public static ProviderServer server() {
        finish();
        ProviderServer server = ProviderServer.shared();
        server.reset();
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(MyService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyService.class), service.onBind(null));
        return server;
    }

    /**
     * The test is over, and with it the process: MyService ends offline and its socket closes, the
     * replies and events on their way are handled now or dropped, so none reaches the next test.
     */
    public static void finish() {
        // Replies still on their way are dropped (a late status reply would go online again), and
        // the next test gets a fresh request queue: a reply left undelivered would hold back every
        // later GET of its URL (Volley queues equal requests).
        VolleyUtils previous = ReflectionHelpers.getStaticField(VolleyUtils.class, "instance");
        if (previous != null) {
            previous.getRequestQueue().cancelAll(request -> true);
            previous.getRequestQueue().stop();
        }
        ReflectionHelpers.setStaticField(VolleyUtils.class, "instance", null);
        final MyService ended = service;
        service = null;
        if (ended != null) {
            SharedPreferenceManager.saveOnlineStatus(ended, false);
            ended.onDestroy();
        }
        // A client still connecting ignores disconnect, and one just told to connect is still
        // DISCONNECTED: close it once it is up, and from the server's side what it leaves open,
        // until all stays closed for a while.
        final ProviderServer server = ProviderServer.shared();
        final int[] closedChecks = {0};
        waitUntil("the channels closed", () -> {
            Pusher client = ended == null ? null : ReflectionHelpers.getField(ended, "pusher");
            ConnectionState state = client == null ? ConnectionState.DISCONNECTED : client.getConnection().getState();
            boolean open = !server.pusher().connections().isEmpty();
            boolean closing = state == ConnectionState.DISCONNECTED || state == ConnectionState.DISCONNECTING;
            if (state == ConnectionState.CONNECTED)
                client.disconnect();
            else if (open && closing)
                server.pusher().dropConnections(4009);
            closedChecks[0] = closing && !open ? closedChecks[0] + 1 : 0;
            return closedChecks[0] == 5;
        });
        // Likewise local broadcasts: the screens of this test no longer receive them; and the
        // base charge and parts list of this test's request are not kept for the next.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Constants.baseAmount = -1;
        Constants.checkList = null;
    }

    /** Runs the main looper until done holds, while Volley and the stand-in work on their threads. */
    public static void waitUntil(String what, BooleanSupplier done) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Volley's network threads alive: each request queue started brings its own. */
    public static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    public static LoginActivity loginScreen(String login, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.etUserId)).setText(login);
        ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
        return activity;
    }

    /** Signs in through the login screen and starts the screen it opens. */
    public static Activity signIn(String login, String password) {
        final LoginActivity activity = loginScreen(login, password);
        activity.findViewById(R.id.rlLogin).performClick();
        waitUntil("the screen after login", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return startNext(activity);
    }

    /** Starts the activity that from started last. */
    @SuppressWarnings("unchecked")
    public static Activity startNext(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            return Robolectric.buildActivity(screen, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The visible texts under view, one a line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView)
            out.append(((TextView) view).getText()).append('\n');
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** The dialog on show whose texts contain text, or null. */
    public static Dialog dialogWith(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text))
                return dialog;
        return null;
    }

    /** Whether the app asked, since the last look, to start the service (or, with stopped, to stop it). */
    public static boolean serviceAsked(Class<?> service, boolean stopped) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        boolean asked = false;
        for (Intent intent; (intent = stopped ? app.getNextStoppedService() : app.getNextStartedService()) != null; )
            asked |= service.getName().equals(intent.getComponent().getClassName());
        return asked;
    }

    /** The alarm scheduled to wake receiver, or null. */
    public static ShadowAlarmManager.ScheduledAlarm alarmTo(Class<?> receiver) {
        Application app = RuntimeEnvironment.getApplication();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
                return alarm;
        return null;
    }
}

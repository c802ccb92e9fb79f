/*
 * Keeps a real-time connection to a private channel for the stored provider id while the user is
 * marked online, and turns each channel event into stored state, a status-bar notification or a
 * local broadcast to the visible screen. onStartCommand records the service as running and calls
 * connectPusher. That method either reconnects the existing client, builds one from the cached
 * connection settings through createPusher, or first fetches the settings with Settings and builds
 * the client from the reply. createPusher wires a connection listener that mirrors the connection
 * state into shared preferences and reconnects after drops, and a channel listener that dispatches
 * on the event name. The handler writes fields such as CUSTOMER_NAME, SERVICE_NUMBER and
 * lastNotif, which sendNotification and cancelNotification read later.
 */
package com.pelverel.pelverel_business.pusher;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelverel.pelverel_business.utility.VolleyUtils;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.PrivateChannel;
import com.pusher.client.channel.PrivateChannelEventListener;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;
import com.pusher.client.util.HttpAuthorizer;
import com.pelverel.pelverel_business.LogStore;
import com.pelverel.pelverel_business.MyApplication;
import com.pelverel.pelverel_business.R;
import com.pelverel.pelverel_business.mechanic.LocationUpdateService;
import com.pelverel.pelverel_business.mechanic.MainActivity;
import com.pelverel.pelverel_business.utility.Constants;
import com.pelverel.pelverel_business.utility.NotificationID;
import com.pelverel.pelverel_business.utility.SharedPreferenceManager;
import com.pelverel.pelverel_business.utility.Utils;
import com.pelverel.pelverel_business.workshopOwner.MainActivityWorkshopOwner;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MyService extends Service {
    static String TAG = "MyService";
    LogStore logger;
    /**
     * Retry budget for DISCONNECTED transitions. createPusher and every CONNECTED state set it
     * back to 5. When it reaches zero, the client is dropped and the connection settings are
     * reset.
     */
    int count = 5;
    MyPusherConstant pusherConstant;
    /**
     * Returned by onBind, so a bound component can call getService and reach this instance
     * directly.
     */
    private IBinder mBinder = new MyBinder();
    private PrivateChannel channel;
    private Pusher pusher;
    ConnectionEventListener mConnectionEventListener;
    PrivateChannelEventListener mPrivateChannelEventListener;
    /**
     * Read from shared preferences in createPusher just before the authorizer headers are built,
     * so the header carries the token stored at that moment.
     */
    private String token = "";
    /**
     * These four fields are written by the event handler and read by sendNotification as format
     * arguments. Each keeps the value from the last event that set it.
     */
    private String COUPON_CODE;
    private String SERVICE_NUMBER;
    private String TOTAL_AMOUNT;
    private String CUSTOMER_NAME;
    /**
     * Provider id appended to channelName. It is -1 until createPusher or onDestroy reads it from
     * preferences.
     */
    private int id = -1;
    /**
     * Channels with the "private-" prefix are private channels in the Pusher protocol, so
     * subscribing goes through the HttpAuthorizer built in getPusherOptions.
     */
    private String channelName = "private-provider-";
    /**
     * Notification id of the latest request, invoice or cancellation notification posted from the
     * event handler. cancelNotification removes exactly this one.
     */
    private int lastNotif;

    /**
     * Event names compared with equals in onEvent and sendNotification. They must match the
     * server's event names exactly, and the ones listed in subscribePrivate are the only ones
     * delivered.
     */
    private String eventNameRequest = "requests.new";
    private String eventNameTimeout = "requests.timeout";
    private String eventNameUnavailable = "requests.unavailable";
    private String eventNameInvoiceUpdated = "requests.invoice.updated";
    private String eventNameCancelled = "requests.cancelled";
    private String eventNameMechanicCancelled = "requests.cancelled.mechanic";
    private String eventNameOwnerCancelled = "requests.cancelled.workshop";
    private String eventNameCompleted = "requests.completed";
    private String eventPing = "ping";

    JSONObject jsonObj;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {

        // Every bind gets the same binder instance, so all clients reach the same service object.
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when clients bind again
        // after all of them have unbound.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY below means the system may call this again after recreating a killed
        // service. The intent argument is not read here.
        logger.printLog(TAG, "e", "onStartCommand pusher service" );

        // The running flag is saved before any connection attempt, so it is set even when the user
        // is offline and nothing connects.
        SharedPreferenceManager.saveServiceState(this,true);
        if (SharedPreferenceManager.isOnline(this)) {
            connectPusher(); // create pusher
        }
        // Asks the system to recreate the service after it is killed, which runs onStartCommand
        // and connectPusher again.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Hands out the service instance itself. This works only for clients in the same process.
     */
    public class MyBinder extends Binder {
        public MyService getService() {
            return MyService.this;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The running flag is cleared first, so it is reset even when no client was ever created.
        SharedPreferenceManager.saveServiceState(this,false);
        if (pusher != null) {
            id = -1;
            // Id and token are read again from preferences, so the unsubscribed name equals the
            // one createPusher built as long as the stored id has not changed in between.
            id = SharedPreferenceManager.getMechanicId(this);
            token = SharedPreferenceManager.getToken(this);
            String mChannel = channelName + id;
            pusher.unsubscribe(mChannel);
            pusher.disconnect();
        }
    }


    /*auth headers*/
    public HashMap<String, String> getMapAuthorizationHeaders() {
        HashMap<String, String> map;
        try {
            map = new HashMap<>();
            // A single header carrying the token. The authorizer attaches it to each
            // private-channel auth request.
            map.put("PELVEREL-API-TOKEN", token);
        } catch (Exception e) {
            map = null;
        }
        return map;
    }


    /*for
     * showing status bar notifications
     * */
    private void sendNotification(int id, Bundle bundle, String eventType) {
        String notificationText = "", notificationTitle = "";

        Intent intent;
        if (SharedPreferenceManager.isWorkShopOwner(this))
            intent = new Intent(this, MainActivityWorkshopOwner.class);
        else
            intent = new Intent(this, MainActivity.class);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // For the invoice, cancel and new-request cases the title and text come from string
        // resources formatted with fields the event handler set just before this call.
        if (eventType.equals(eventNameRequest)) {
            intent.setAction(Constants.BROADCAST_EVENT);
            intent.putExtra(Constants.EVENT_BIND, bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Only new requests replace the default notification sound, using an android.resource
            // URI built from the package name and the raw resource id.
            defaultSoundUri = Uri.parse("android.resource://" + this.getPackageName() + "/" + String.valueOf(R.raw.notification_tone));

            notificationTitle = getResources().getString(R.string.new_service_request);
            notificationText = getResources().getString(R.string.new_service_request_content, CUSTOMER_NAME);
        } else if (eventType.equals(eventNameInvoiceUpdated)) {
            intent.setAction(Constants.BROADCAST_INVOICE_UPDATE);
            intent.putExtra(Constants.INVOICE_BIND, bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            notificationTitle = getResources().getString(R.string.coupon_code_applied);
            notificationText = getResources().getString(R.string.coupon_code_applied_content, CUSTOMER_NAME, COUPON_CODE, SERVICE_NUMBER, TOTAL_AMOUNT);
        } else if (eventType.equals(eventNameCancelled)) {
            intent.setAction(Constants.BROADCAST_REQUEST_CANCELLED);
            // The customer, mechanic and workshop cancellations all attach the bundle under the
            // BROADCAST_REQUEST_CANCELLED key. The receiving activity reads one key and tells them
            // apart by action.
            intent.putExtra(Constants.BROADCAST_REQUEST_CANCELLED, bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            notificationTitle = getResources().getString(R.string.service_request_cancelled);
            notificationText = getResources().getString(R.string.service_request_cancelled_content, SERVICE_NUMBER,"customer");
        } else if (eventType.equals(eventNameMechanicCancelled)) {
            intent.setAction(Constants.BROADCAST_REQUEST_MECHANIC_CANCELLED);
            intent.putExtra(Constants.BROADCAST_REQUEST_CANCELLED, bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

    notificationTitle = getResources().getString(R.string.service_request_cancelled);
            notificationText = getResources().getString(R.string.service_request_cancelled_content, SERVICE_NUMBER,"mechanic");
        } else if (eventType.equals(eventNameOwnerCancelled)) {
            intent.setAction(Constants.BROADCAST_REQUEST_WORKSHOP_CANCELLED);
            intent.putExtra(Constants.BROADCAST_REQUEST_CANCELLED, bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            notificationTitle = getResources().getString(R.string.service_request_cancelled);
            notificationText = getResources().getString(R.string.service_request_cancelled_content, SERVICE_NUMBER,"workshop owner");

        } else if (eventType.equals(eventNameCompleted)) {
            // The completed case sets no action. The activity opens with only CLEAR_TOP, and the
            // bundle is used here just for the text.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            try {
                // The event handler fills "request" with the raw event data. A missing "mechanic"
                // object would make mechObj null here.
                JSONObject requestObj = new JSONObject(bundle.getString("request"));
                String number = requestObj.optString("number");
                int status = requestObj.optInt("status");
                JSONObject mechObj = requestObj.optJSONObject("mechanic");
                String mechanicName = mechObj.optString("name");
                int amount = requestObj.optInt("amount");
                // Only these three status values set a title and text. Any other status leaves
                // both empty, and the notification is still posted.
                if (status == 7) {
                    notificationTitle = " Payment done and closed";
                    notificationText = "Request " + number + " has been completed by " + mechanicName + ". Payment Collected: " + amount + ".";
                } else if (status == 10) {
                    notificationTitle = "Skipped OTP" ;
                    notificationText = "Request " + number + " has been completed by " + mechanicName + ". Payment Collected: " + amount + ".";
                } else if (status == 9) {
                    notificationTitle = "Dispute raised";
                    notificationText = "A dispute has been raised for the request " + number + ". Please contact your mechanic " + mechanicName + " for further details.";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // ARGB value; the leading FF byte makes the accent colour opaque.
        int colorNotification = 0xFFFFA800;
        // Using the notification id as the request code gives each notification its own
        // PendingIntent. FLAG_UPDATE_CURRENT replaces the extras if a code is reused.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Bitmap bitmap_image = BitmapFactory.decodeResource(this.getResources(), R.drawable.notification);
        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(getNotificationIcon())
                .setLargeIcon(bitmap_image)
                .setColor(colorNotification)
                .setLights(Color.RED, 1000, 1000)
                .setVibrate(new long[]{100, 100, 100, 100, 100, 300})
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText))
                .setContentTitle(notificationTitle)
                .setContentText(notificationText)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_MAX)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
        .build();
        NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an id that is already shown replaces that notification instead of adding a
        // second one.
        manager.notify(id, notification);
    }

    Intent getNotificationIntent() {
        return null;
    }

    private void cancelNotification() {
        NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels only the id stored last. Earlier notifications, and completed-request ones whose
        // id is not stored, stay in the status bar.
        nMgr.cancel(lastNotif);
    }


    /**
     * Starts no reconnection itself. It only broadcasts so a visible screen can react to the new
     * connection state, and sends nothing when no activity is visible.
     */
    public void retryPusherConnection() {
        if (MyApplication.isActivityVisible()) {
            Intent mIntent = new Intent(Constants.BROADCAST_PUSHER_RETRY);
            LocalBroadcastManager
                    .getInstance(getApplicationContext())
                    .sendBroadcast(mIntent);
        }

    }


    public void connectPusher() {
        // Base URL and connection settings are reloaded from storage first, because PUSHER_APP_KEY
        // is checked right below.
        Constants.setBaseUrl();
        pusherConstant.setPusherConstant(this);
        try {
                // Without connectivity nothing happens. A later connection-state change or start
                // command has to call this again.
                if (Utils.isConnectingToInternet(this)) {
                    if (pusher == null) {
                        logger.printLog(TAG, "e", " create pusher and listeners");
                        // The string "null" marks settings that are not loaded. The reset after
                        // repeated drops writes the same value, which sends the next connect
                        // through a fresh Settings fetch.
                        if (MyPusherConstant.PUSHER_APP_KEY.equals("null")) {
                            logger.printLog(TAG, "e", "key null,  create pusher and listeners");
                            Settings(MyService.this); // fetch settings, then create pusher

                        } else {
                            createPusher(MyService.this); // create pusher
                        }
                    } else {
                        logger.printLog(TAG, "e", "pusher not null:   Direct call to connect with previous listener");
                        // Reusing the client keeps its listeners and channel subscription, so
                        // nothing is built again.
                        pusher.connect();  ///   Direct call to connect with previous listener
                    }
                }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Leaves the client object in place, so a later connectPusher reconnects it instead of
     * building a new one.
     */
    public void disConnectPusher() {
        if (pusher != null)
            pusher.disconnect();
    }



    public void createPusher(final Context ctx) {
        // A settings reply that finds a client (connectPusher ran twice while the settings were on
        // their way) or the user gone offline makes none: disconnect could not reach it.
        if (pusher != null || !SharedPreferenceManager.isOnline(ctx))
            return;
        // Each new client starts with a full retry budget of five drops.
        count = 5;
        try {
            mConnectionEventListener = new ConnectionEventListener() {
                @Override
                public void onConnectionStateChange(ConnectionStateChange connectionStateChange) {
                    logger.printLog(TAG, "e", "State changed to " + connectionStateChange.getCurrentState() + " from " + connectionStateChange.getPreviousState());
                    // Any state other than CONNECTED stores false. Example: CONNECTING stores
                    // false, then CONNECTED stores true and sets count back to 5, and each of
                    // these changes sends a broadcast.
                    if (connectionStateChange.getCurrentState().equals(ConnectionState.CONNECTED)) {
                        count = 5;
                        SharedPreferenceManager.setPusherState(ctx, true); // to set pusher connected status
                        retryPusherConnection();
                    } else {
                        SharedPreferenceManager.setPusherState(ctx, false); // to set pusher disconnected status
                        retryPusherConnection();
                    }

                    // Each drop costs one from the budget. After five drops with no CONNECTED
                    // between them, count goes 4, 3, 2, 1, 0. At zero the client and settings are
                    // cleared, so the reconnect below fetches settings again and builds a new
                    // client.
                    if (connectionStateChange.getCurrentState().equals(ConnectionState.DISCONNECTED)) {
                        count = count - 1;
                        logger.printLog(TAG, "e", "count :" + count);
                        if (count == 0) {
                            pusher = null;  // recreate pusher on the next connect
                            pusherConstant.setPusherConfig(getApplicationContext(), "null", "null", 0, false, "null");  // reset config so the settings are fetched again before recreating
                        }
                        // Reconnects only while the user is still online and a network is
                        // reachable. Otherwise the service waits for the next start command or
                        // explicit connect.
                        if (SharedPreferenceManager.isOnline(ctx)) {
                            if (Utils.isConnectingToInternet(ctx))
                                connectPusher();

                        }
                    }
                }

                @Override
                public void onError(String message, String code, Exception e) {
                    logger.printLog(TAG, "e", String.format("An error was received with message [%s], code [%s], exception [%s]", message, code, e));
                    SharedPreferenceManager.setPusherState(ctx, false); // to set pusher disconnected status
                    retryPusherConnection();
                }

            };

            mPrivateChannelEventListener = new PrivateChannelEventListener() {
                @Override
                public void onAuthenticationFailure(String message, Exception e) {
                    // Only logged. The channel stays unsubscribed, so no events arrive until a new
                    // client subscribes again.
                    logger.printLog(TAG, "e", String.format("Authentication failure due to [%s], exception was [%s]", message, e));
                }

                @Override
                public void onSubscriptionSucceeded(String channelName) {

                }

                @Override
                public void onEvent(String channel, String event, String data) {
                    // data is the raw JSON text of the event. Each branch parses only what it
                    // needs and catches JSONException on its own.
                    logger.printLog(TAG, "e", "******************to-do event task here***************" + channel + "*********" + event + "********" + data);
                    Bundle bundle = new Bundle();
                    if (event.equals(eventNameRequest)) {
                        JSONObject service = null;
                        try {
                            service = new JSONObject(data);
                            // Stamps the payload with the receipt time from Utils.getUnix before
                            // it is stored and passed on.
                            service.putOpt("created_at_system", Utils.getUnix());
                            bundle.putString("request", service.toString());
                            // The request's ttl and id are handed to Utils helpers before any
                            // notification or broadcast. A missing "customer" object would make
                            // customer null here.
                            Utils.saveServiceFalse(ctx, service.optInt("ttl"));
                            JSONObject customer = service.optJSONObject("customer");
                            CUSTOMER_NAME = customer.optString("name").toUpperCase();
                            Utils.ackApiCall(ctx, service.optString("id"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Three paths. A workshop owner is always notified, has the request
                        // stored, and also gets a broadcast. Any other role is notified and has it
                        // stored only when no activity is visible, and otherwise gets only the
                        // broadcast.
                        if (SharedPreferenceManager.isWorkShopOwner(ctx)) {
                            lastNotif = NotificationID.getID();
                            sendNotification(lastNotif, bundle, eventNameRequest);
                            // The stored cancelled number is cleared before the new request is
                            // saved with its notification id.
                            SharedPreferenceManager.saveCancelledReqId(ctx, "");
                            SharedPreferenceManager.saveRequestDetails(ctx, service.toString(), true, lastNotif);
                            Intent mIntent = new Intent(Constants.BROADCAST_EVENT);
                            mIntent.putExtra(Constants.EVENT_BIND, bundle);
                            LocalBroadcastManager
                                    .getInstance(getApplicationContext())
                                    .sendBroadcast(mIntent);
                        } else if (!MyApplication.isActivityVisible()) {
                            lastNotif = NotificationID.getID();
                            sendNotification(lastNotif, bundle, eventNameRequest);
                            SharedPreferenceManager.saveCancelledReqId(ctx, "");
                            SharedPreferenceManager.saveRequestDetails(ctx, service.toString(), true, lastNotif);
                        } else {
                            Intent mIntent = new Intent(Constants.BROADCAST_EVENT);
                            mIntent.putExtra(Constants.EVENT_BIND, bundle);
                            LocalBroadcastManager
                                    .getInstance(getApplicationContext())
                                    .sendBroadcast(mIntent);
                        }
                    } else if (event.equals(eventNameTimeout)) {
                        // Clears the stored request and its notification for every role. Only a
                        // workshop owner with a visible activity is told of the timeout.
                        SharedPreferenceManager.saveRequestDetails(ctx, "", false, -1);
                        cancelNotification();
                        if (SharedPreferenceManager.isWorkShopOwner(ctx))
                            if (MyApplication.isActivityVisible()) {
                                Intent mIntent = new Intent(Constants.BROADCAST_EVENT_TIMEOUT);
                                LocalBroadcastManager
                                        .getInstance(getApplicationContext())
                                        .sendBroadcast(mIntent);
                            }
                    } else if (event.equals(eventNameInvoiceUpdated)) {
                        // The raw invoice JSON is passed on under "invoice". The fields pulled out
                        // below only feed the notification text, and an absent "promotion" gives
                        // an empty coupon code.
                        bundle.putString("invoice", data);
                        try {
                            JSONObject jsonObj = new JSONObject(data); // converts string data to json object
                            JSONObject requestObj = jsonObj.optJSONObject("request");
                            JSONObject customerObj = requestObj.optJSONObject("customer");
                            CUSTOMER_NAME = customerObj.optString("name").toUpperCase();

                            JSONObject promotionObj = jsonObj.optJSONObject("promotion");
                            COUPON_CODE = promotionObj == null ? "" : promotionObj.optString("code");

                            SERVICE_NUMBER = requestObj.optString("number");

                            JSONObject priceObj = jsonObj.optJSONObject("render");
                            TOTAL_AMOUNT = priceObj.optString("total_final");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (!MyApplication.isActivityVisible()) {
                            lastNotif = NotificationID.getID();
                            sendNotification(lastNotif, bundle, eventNameInvoiceUpdated);
                        } else {
                            Intent mIntent = new Intent(Constants.BROADCAST_INVOICE_UPDATE);
                            mIntent.putExtra(Constants.INVOICE_BIND, bundle);
                            LocalBroadcastManager
                                    .getInstance(getApplicationContext())
                                    .sendBroadcast(mIntent);
                        }
                    } else if (event.equals(eventNameCancelled)) {
                        try {
                            // The location service is stopped and the request id cleared before
                            // parsing, so both happen even when data is not valid JSON.
                            Intent locationService = new Intent(getApplicationContext(), LocationUpdateService.class);
                            stopService(locationService);
                            SharedPreferenceManager.saveReqId(ctx, "", false);
                            JSONObject jsonObj = new JSONObject(data); // converts string data to json object
                            if (jsonObj != null) {
                                SERVICE_NUMBER = jsonObj.optString("number");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // If parsing failed, SERVICE_NUMBER still holds the number from an earlier
                        // event, and that value is saved and put in the bundle.
                        SharedPreferenceManager.saveRequestDetails(ctx, "", true, -1);
                        SharedPreferenceManager.saveCancelledReqId(ctx, SERVICE_NUMBER);
                        bundle.putString("cancelled", SERVICE_NUMBER);
                        if (!MyApplication.isActivityVisible()) {
                            lastNotif = NotificationID.getID();
                            sendNotification(lastNotif, bundle, eventNameCancelled);
                        } else {
                            Intent mIntent = new Intent(Constants.BROADCAST_REQUEST_CANCELLED);
                            mIntent.putExtra(Constants.BROADCAST_REQUEST_CANCELLED, bundle);
                            LocalBroadcastManager
                                    .getInstance(getApplicationContext())
                                    .sendBroadcast(mIntent);
                        }
                    } else if (event.equals(eventPing)) {
                        try {
                            // Answers a server ping with the received "ping" value through
                            // Utils.pongCall. Nothing is shown or broadcast.
                            JSONObject jsonObject = new JSONObject(data);
                            Utils.pongCall(ctx, jsonObject.optString("ping"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (event.equals(eventNameMechanicCancelled)) {
                        try {
                            // A mechanic's cancellation is handled only on a workshop owner's
                            // device. Other roles ignore the event.
                            if (SharedPreferenceManager.isWorkShopOwner(ctx)) {
                                JSONObject jsonObj = new JSONObject(data); // converts string data to json object
                                if (jsonObj != null) {
                                    SERVICE_NUMBER = jsonObj.optString("number");
                                    bundle.putString("cancelled", SERVICE_NUMBER);
                                    JSONObject mechObj = jsonObj.optJSONObject("mechanic");
                                    // "name" is added for broadcast receivers. The
                                    // mechanic-cancelled notification text uses only
                                    // SERVICE_NUMBER.
                                    bundle.putString("name", mechObj.optString("name"));
                                    if (!MyApplication.isActivityVisible()) {
                                        lastNotif = NotificationID.getID();
                                        sendNotification(lastNotif, bundle, eventNameMechanicCancelled);
                                    } else {
                                        Intent mIntent = new Intent(Constants.BROADCAST_REQUEST_MECHANIC_CANCELLED);
                                        mIntent.putExtra(Constants.BROADCAST_REQUEST_CANCELLED, bundle);
                                        LocalBroadcastManager
                                                .getInstance(getApplicationContext())
                                                .sendBroadcast(mIntent);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (event.equals(eventNameOwnerCancelled)) {
                        try {
                            // The mirror of the branch above: a workshop owner's cancellation is
                            // handled only on devices that are not the owner's.
                            if (!SharedPreferenceManager.isWorkShopOwner(ctx)) {
                                JSONObject jsonObj = new JSONObject(data); // converts string data to json object
                                if (jsonObj != null) {
                                    SERVICE_NUMBER = jsonObj.optString("number");
                                    bundle.putString("cancelled", SERVICE_NUMBER);
                                    if (!MyApplication.isActivityVisible()) {
                                        lastNotif = NotificationID.getID();
                                        sendNotification(lastNotif, bundle, eventNameOwnerCancelled);
                                    } else {
                                        Intent mIntent = new Intent(Constants.BROADCAST_REQUEST_WORKSHOP_CANCELLED);
                                        mIntent.putExtra(Constants.BROADCAST_REQUEST_CANCELLED, bundle);
                                        LocalBroadcastManager
                                                .getInstance(getApplicationContext())
                                                .sendBroadcast(mIntent);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else if (event.equals(eventNameCompleted)) {
                        try {
                            // Completed requests notify only a workshop owner, whether or not an
                            // activity is visible. A fresh id is used and not kept in lastNotif,
                            // so a later timeout does not cancel it.
                            if (SharedPreferenceManager.isWorkShopOwner(ctx)) {
                                bundle.putString("request", data);
                                sendNotification(NotificationID.getID(), bundle, eventNameCompleted);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            };
            id = -1;
            /*private initialise for pusher*/
            id = SharedPreferenceManager.getMechanicId(ctx);
            // The token is read before getPusherOptions. The header map stores the token value
            // current at this point, and later changes to the field do not reach it.
            token = SharedPreferenceManager.getToken(ctx);
            String mChannel = channelName + id;
            logger.printLog(TAG, "d", "channel name : " + mChannel + "   id : " + id);
            logger.printLog(TAG, "d", MyPusherConstant.PUSHER_AUTH_URL);
            PusherOptions myPusherOptions = getPusherOptions(
                    MyPusherConstant.PUSHER_APP_KEY,
                    MyPusherConstant.PUSHER_HOST,
                    MyPusherConstant.PUSHER_PORT,
                    MyPusherConstant.PUSHER_ENCRYPTION,
                    MyPusherConstant.PUSHER_CLUSTER
            );

            // getPusherOptions returns null when the key is still "null". Then no client is
            // created, pusher stays null, and a later connectPusher tries again.
            if (myPusherOptions != null) {
                pusher = new Pusher(MyPusherConstant.PUSHER_APP_KEY, myPusherOptions);
                // ConnectionState.ALL delivers every state change to the listener, which the retry
                // counting depends on.
                pusher.connect(mConnectionEventListener, ConnectionState.ALL);
                // Only the event names listed here are bound on the channel. A new event needs
                // both an entry here and a branch in onEvent.
                channel = pusher.subscribePrivate(mChannel, mPrivateChannelEventListener, eventNameRequest, eventNameTimeout, eventNameInvoiceUpdated, eventNameCancelled, eventPing, eventNameMechanicCancelled, eventNameOwnerCancelled, eventNameCompleted);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void getSocketId() {
        if (pusher != null) {
            pusher.getConnection().getSocketId();
        }
    }


    /**
     * Fetches the connection settings and saves the whole reply before using its "pusher" object.
     * The config is stored first and then createPusher runs. A reply without "pusher" creates no
     * client.
     */
    public void Settings(final Context context) {
        String url = Constants.URL_PUSHER_SETTINGS;
        RequestQueue mRequestQueue = VolleyUtils.getInstance(MyService.this).getRequestQueue();
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // This local shadows the pusher field inside the listener, so the check
                        // below is on the JSON object, not the client.
                        JSONObject pusher = response.optJSONObject("pusher");
                        SharedPreferenceManager.saveSettingsResponse(context, response.toString());
                        if (pusher != null) {
                            pusherConstant.setPusherConfig(context,
                                    pusher.optString("key"),
                                    pusher.optString("host"),
                                    pusher.optInt("port"),
                                    pusher.optBoolean("encrypted"),
                                    pusher.optString("cluster"));
                            createPusher(context);
                        }
                    }
                },


                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // retry fetching the settings
                        Settings(context);
                    }
                }

        );

        // Adding request to request queue
        jsonObjReq.setShouldCache(false);
        mRequestQueue.add(jsonObjReq);
    }

    /**
     * Builds options around an authorizer carrying the token header, then applies only the values
     * that are set. Example: host "null", port 0 and cluster "eu" set only the cluster. An app key
     * of "null" returns null so no client is built.
     */
    PusherOptions getPusherOptions(String PUSHER_APP_KEY, String PUSHER_HOST, int PUSHER_PORT, boolean encrypted, String PUSHER_CLUSTER) {

        // The auth URL comes from the static config, not from a parameter.
        HttpAuthorizer authorizer = new HttpAuthorizer(MyPusherConstant.PUSHER_AUTH_URL);

        authorizer.setHeaders(getMapAuthorizationHeaders());

        PusherOptions myPusherOptions = new PusherOptions()
                .setAuthorizer(authorizer)
                .setEncrypted(encrypted);

        if (PUSHER_APP_KEY.equals("null")) {
            myPusherOptions = null;
        } else {
            if (!PUSHER_HOST.equals("null")) {
                myPusherOptions.setHost(PUSHER_HOST);
            }
            if (PUSHER_PORT != 0) {
                myPusherOptions.setWsPort(PUSHER_PORT);
            }
            if (PUSHER_CLUSTER != null && !PUSHER_CLUSTER.equals("null")) {
                myPusherOptions.setCluster(PUSHER_CLUSTER);
            }
        }
        return myPusherOptions;
    }

    private int getNotificationIcon() {
        // From Lollipop on, the system draws small icons from their alpha channel only, so a
        // separate icon resource is chosen there.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.notif : R.drawable.notification;
    }

}

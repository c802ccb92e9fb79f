/*
 * Turns each incoming FCM message into a system notification whose tap opens the workshop owner's
 * or the mechanic's main activity, chosen by the role stored in shared preferences. For the
 * "requests.new" and "requests.assigned" events, it parses event_data, acknowledges the request id
 * through Utils.ackApiCall and attaches the payload to the launch intent. These events also use a
 * bundled alert sound and a notification id of 1000 + request id. Other events get the default
 * sound and an id from NotificationID.
 */
package com.pelverel.pelverel_business.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelverel.pelverel_business.LogStore;
import com.pelverel.pelverel_business.R;
import com.pelverel.pelverel_business.mechanic.MainActivity;
import com.pelverel.pelverel_business.utility.Constants;
import com.pelverel.pelverel_business.utility.NotificationID;
import com.pelverel.pelverel_business.utility.SharedPreferenceManager;
import com.pelverel.pelverel_business.utility.Utils;
import com.pelverel.pelverel_business.workshopOwner.MainActivityWorkshopOwner;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    LogStore logger;

    /**
     * Logs the sender and the notification body, then builds and posts the notification from the
     * same message.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        logger.printLog(TAG, "e", "From: " + remoteMessage.getFrom());
        logger.printLog(TAG, "e", "Notification Message Body: " + remoteMessage.getNotification().getBody());

        sendNotification(remoteMessage);

    }

    private void sendNotification(RemoteMessage remoteMessage) {
        // Default id for other events; request events replace it, so repeated messages for one
        // request update a single notification. Example: request id 42 gives id 1042, used both as
        // the notification id and as the PendingIntent request code.
        int id = NotificationID.getID();
        Intent intent = null;
        if (SharedPreferenceManager.isWorkShopOwner(this)) {
            intent = new Intent(this, MainActivityWorkshopOwner.class);
        } else
            intent = new Intent(this, MainActivity.class);


        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        if ("requests.new".equals(remoteMessage.getData().get("event_name"))) {

            Bundle bundle = new Bundle();
            JSONObject fcmBody = new JSONObject();

            try {
                fcmBody = new JSONObject(remoteMessage.getData().get("event_data"));
                // Adds the local receipt time under created_at_system before the JSON is forwarded
                // to the activity.
                fcmBody.putOpt("created_at_system", Utils.getUnix());
                // optInt gives 0 for a missing or non-numeric id, which yields id 1000.
                id = 1000 + fcmBody.optInt("id");
                bundle.putString("request", fcmBody.toString());
                Utils.ackApiCall(this, fcmBody.optString("id"));
            } catch (JSONException e) {
                e.printStackTrace();
                logger.printLog(TAG, "e", e.getLocalizedMessage());
            }

            // The receiving activity is expected to detect this action and read the request JSON
            // from the bundle stored under EVENT_BIND.
            intent.setAction(Constants.BROADCAST_EVENT);
            intent.putExtra(Constants.EVENT_BIND, bundle);
            sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.byte_alert_sound);
        } else if ("requests.assigned".equals(remoteMessage.getData().get("event_name"))) {
            logger.printLog(TAG, "e", "request assigned");

            JSONObject assignData = new JSONObject();
            try {
                // Only the id is read here; the activity gets the raw event_name and event_data
                // strings as extras rather than a bundle.
                assignData = new JSONObject(remoteMessage.getData().get("event_data"));

                id = 1000 + assignData.optInt("id");
                logger.printLog(TAG, "e", "id : : : :" + id);
                Utils.ackApiCall(this, assignData.optString("id"));

            } catch (Exception e) {
                e.printStackTrace();
            }
            intent.setAction(Constants.FCM_MESSAGE);
            intent.putExtra("event_name", remoteMessage.getData().get("event_name"));
            intent.putExtra("event_data", remoteMessage.getData().get("event_data"));
            sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.byte_alert_sound);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int color = 0xFFA800;
        // PendingIntents match on request code and intent, not extras, so FLAG_UPDATE_CURRENT on a
        // reused id replaces the stored extras with the newest payload.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.notification);


        if (sound == null) {
            sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        // The vibration pattern waits 100 ms, then alternates 100 ms on, 100 ms off, 100 ms on,
        // 100 ms off and 300 ms on. Auto-cancel removes the notification once tapped.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(getNotificationIcon())
                .setLargeIcon(icon)
                .setColor(color)
                .setLights(Color.RED, 1000, 1000)
                .setVibrate(new long[]{100, 100, 100, 100, 100, 300})
                .setStyle(new NotificationCompat.BigTextStyle().bigText(remoteMessage.getNotification().getBody()))
                .setContentTitle(remoteMessage.getNotification().getTitle())
                .setContentText(remoteMessage.getNotification().getBody())
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_MAX)
                .setSound(sound)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Posting with an id already shown replaces that notification instead of adding a second
        // one.
        notificationManager.notify(id /* ID of notification */, notificationBuilder.build());

    }

    /**
     * From Lollipop on, the system draws small icons from their alpha channel only, so a separate
     * drawable is returned there. Older versions get the same drawable used for the large icon.
     */
    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.notif : R.drawable.notification;
    }

}

package com.galtelio.jonasapp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Push messages: a new token is stored and broadcast as RegistrationSuccess (MainActivity registers
 * it with the server); a message becomes a choshowmessage intent carrying its data; one addressed to
 * the signed-in user is kept in that user's notification list and posted as a system notification
 * that opens MainActivity; every message is broadcast locally for a running MainActivity.
 */
public class CHOFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "CHOFirebaseMessaging";
    private static final String NOTIFICATION_CHANNEL_ID = "choshowmessage";

    // A push can start the app before any screen has given AppManager its context.
    @Override
    public void onCreate() {
        super.onCreate();
        AppManager.setAppContext(getApplicationContext());
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "onNewToken token:" + token + "|");

        // POS on the browser sets up no push: MainActivity registers no receiver for it.
        if (AppManager.isPOSonBrowserAppTarget()) {
            return;
        }

        // The token is kept even when no MainActivity receiver is registered to get the broadcast.
        AppManager.setFirebaseToken(token);

        Intent registrationIntent = new Intent("RegistrationSuccess");
        registrationIntent.putExtra("token", token);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationIntent);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "onMessageReceived from:" + remoteMessage.getFrom() + "|");

        if (AppManager.isPOSonBrowserAppTarget()) {
            return;
        }

        Intent messageIntent = new Intent("choshowmessage");
        // Each data pair becomes a string extra. The Notification below is built from these
        // extras.
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            messageIntent.putExtra(entry.getKey(), entry.getValue());
        }

        Notification notification = new Notification(messageIntent);

        // As MainActivity shows it: only a message for the signed-in user (an id above 0) is kept
        // and posted, newest first in that user's list, saved at once.
        Integer currentUserID = AppManager.getUserID();
        // equals compares values, not Integer identity. A message whose user id is null is never
        // kept or posted.
        if (currentUserID.equals(notification.getUserID()) && currentUserID > 0) {
            AppManager appMgr = AppManager.getSharedInstance();
            appMgr.loadNotificationList();
            appMgr.getNotificationList().add(0, notification);
            appMgr.updateUserNotificationList();

            postSystemNotification(notification, messageIntent);
        }

        // Sent for every message, including ones that were neither kept nor posted.
        LocalBroadcastManager.getInstance(this).sendBroadcast(messageIntent);
    }

    /**
     * A tap opens MainActivity with the message intent, which it handles in onPostCreate or
     * onNewIntent.
     */
    private void postSystemNotification(Notification notification, Intent messageIntent) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels exist from Android 8.0 (API 26) on. Creating one again with the same id keeps
        // the existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, AppManager.getAppDisplayName(), NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        Intent mainActivityIntent = new Intent(messageIntent);
        mainActivityIntent.setClass(this, MainActivity.class);
        // A MainActivity already on top gets the intent in onNewIntent instead of a new instance
        // being made. Activities above an existing one are closed.
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Each message gets its own id, so an earlier notification keeps its own extras.
        int notificationID = (int) System.currentTimeMillis();
        // The cast keeps the low 32 bits of the clock, so the id can be negative. Two messages in
        // the same millisecond share an id, and the later one replaces the earlier. Android 12 and
        // later require FLAG_IMMUTABLE or FLAG_MUTABLE.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationID, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String title = notification.getTitle();
        // A missing or empty title falls back to the app's display name.
        if (title == null || title.isEmpty()) {
            title = AppManager.getAppDisplayName();
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(notification.getText())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notification.getText()))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent);

        notificationManager.notify(notificationID, builder.build());
    }
}

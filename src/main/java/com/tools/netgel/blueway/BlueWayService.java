/*
 * Background service that turns the stored settings into activity-recognition updates. Each start
 * reads the settings through ActivityDatabaseHelper into the public static fields, which the
 * widget also reads and writes. When enabled it asks Google Play services to deliver updates to
 * ActivityRecognizedService at the configured interval and may post a persistent notification;
 * when disabled it removes those updates. onCreate first moves the service to the foreground with
 * its own notification channel.
 */
package com.tools.netgel.blueway;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;

import java.util.ArrayList;
import java.util.List;

public class BlueWayService extends IntentService {
    /**
     * Process-wide copies of stored settings where 0 means off; they hold the last values loaded
     * or set in this process.
     */
    public static Integer disableService = 0;
    public static Integer intervalSeconds = 10;
    public static Integer disableAutoStart = 0;
    public static Integer hideIcon = 0;
    /**
     * The widget cancels the ongoing notification by this same id, so both places must agree.
     */
    public static int notificationId = 1;
    public static String channelId = "1";
    public static String channelName = "BlueWay Notification";
    /**
     * True unless the start intent carries "call" set to false; it selects the auto-start check
     * and whether a toast is shown.
     */
    private boolean fromCall;

    private void applySettings(ActivityDatabaseHelper helper){

        BlueWayService.disableService = helper.getDisableService();
        BlueWayService.intervalSeconds = helper.getInterval();
        BlueWayService.hideIcon = helper.getHideIcon();
        Intent intent = new Intent(this, ActivityRecognizedService.class);
        // Fixed request code 0 and the same target intent yield the same PendingIntent each time,
        // which lets removeActivityUpdates match the earlier request.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        ActivityRecognitionClient client = ActivityRecognition.getClient(this);
        if (BlueWayService.disableService == 0) {
            // Interval is stored in seconds and the API takes milliseconds: the default 10 becomes
            // 10000.
            client.requestActivityUpdates(BlueWayService.intervalSeconds * 1000,
                    pendingIntent);
            if (BlueWayService.hideIcon == 0) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), BlueWayService.channelId);
                notificationBuilder.setSmallIcon(R.drawable.blueway_neg);
                notificationBuilder.setContentTitle(getResources().getString(R.string.app_name));
                notificationBuilder.setContentText(getResources().getString(R.string.blueway_description));
                Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(),
                        0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.setContentIntent(contentIntent);
                Notification notification = notificationBuilder.build();
                // Ongoing plus no-clear keeps the notification from being swiped away; only cancel
                // by id removes it.
                notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
                if (notificationManager != null) {
                    notificationManager.notify(BlueWayService.notificationId, notification);
                }
            }
            // Only starts with "call" false, such as the widget toggle, show the running toast.
            if (!fromCall)
                Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.blueway_running), Toast.LENGTH_SHORT).show();
        } else {
            client.removeActivityUpdates(pendingIntent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Local id shadows the static channelId: channel "11" (high importance) carries the
        // foreground notification, channel "1" (low importance) the status notification.
        String channelId = "11";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = "BlueWay Service";
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setShowBadge(false);
            NotificationChannel notificationChannel1 = new NotificationChannel(BlueWayService.channelId, BlueWayService.channelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel1.setShowBadge(false);
            List<NotificationChannel> channels = new ArrayList<>();
            channels.add(notificationChannel);
            channels.add(notificationChannel1);
            if (notificationManager != null) {
                notificationManager.createNotificationChannels(channels);
            }

        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
        notificationBuilder.setSmallIcon(R.drawable.blueway_neg);
        notificationBuilder.setContentTitle(getResources().getString(R.string.app_name));
        notificationBuilder.setContentText(getResources().getString(R.string.blueway_running));
        Notification notification = notificationBuilder.build();
        // Must run soon after startForegroundService on Oreo and later; the id 11 is separate from
        // notificationId, so the two notifications do not replace each other.
        startForeground(11, notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        ActivityDatabaseHelper helper = new ActivityDatabaseHelper(this);
        // Default true means a start intent without the extra skips the auto-start check.
        fromCall = intent.getBooleanExtra("call", true);
        if (!fromCall) {
            BlueWayService.disableAutoStart = helper.getDisableAutoStart();
            // autostart disabled holds back a start from outside the app, never a stop
            if (BlueWayService.disableAutoStart != 0 && helper.getDisableService() == 0) return;
        }
        applySettings(helper);
    }
    public BlueWayService() {
        super("BlueWayService");
    }
}

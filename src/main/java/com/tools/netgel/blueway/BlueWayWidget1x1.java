/*
 * Home-screen toggle for the service. A tap on the widget image arrives as a broadcast with
 * imageClickAction, flips the stored disable flag, swaps the image, and restarts BlueWayService
 * with "call" false so it applies the new state. updateAction only redraws the image from the
 * in-memory flag, while onUpdate reads the flag from the database and wires the click
 * PendingIntent for each widget instance.
 */
package com.tools.netgel.blueway;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;
import android.widget.Toast;

public class BlueWayWidget1x1 extends AppWidgetProvider {
    /**
     * Action of the broadcast sent when the widget image is tapped; onUpdate attaches it and
     * onReceive matches it.
     */
    public static String imageClickAction =
            "com.tools.netgel.blueway.WIDGET_IMAGE_CLICK";
    public static String updateAction = "com.tools.netgel.blueway.WIDGET_UPDATE";

    @Override
    public void onReceive(Context context, Intent intent) {

        ActivityDatabaseHelper helper = new ActivityDatabaseHelper(context);
        // Handle image click intent
        if (imageClickAction.equals(intent.getAction())) {
            RemoteViews views1x1 = new RemoteViews(context.getPackageName(), R.layout.blueway_widget_1x1);

            // Reloads the stored flag before toggling, since the static may be stale or default 0
            // when the process has just started.
            BlueWayService.disableService = helper.getDisableService();
            // 0 means running, so a tap disables: the flag becomes 1, the off image is shown and
            // the ongoing notification is removed.
            if (BlueWayService.disableService == 0){
                BlueWayService.disableService = 1;
                helper.setDisableService(BlueWayService.disableService);
                views1x1.setImageViewResource(R.id.appwidget_image,
                        R.drawable.blueway_widget);

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancel(BlueWayService.notificationId);
                }
                Toast.makeText(context, context.getResources().getString(R.string.blueway_disabled), Toast.LENGTH_SHORT).show();
            } else {
                BlueWayService.disableService = 0;
                helper.setDisableService(BlueWayService.disableService);
                views1x1.setImageViewResource(R.id.appwidget_image,
                        R.drawable.blueway);
                Toast.makeText(context, context.getResources().getString(R.string.blueway_enabled), Toast.LENGTH_SHORT).show();
            }
            // With "call" false the service shows its toast and first checks auto-start: if
            // auto-start is disabled and the service was just enabled, it returns without
            // requesting updates.
            Intent service = new Intent(context, BlueWayService.class);
            service.putExtra("call", false);
            // Oreo and later require startForegroundService for a background start; the service
            // then calls startForeground in onCreate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(service);
            } else {
                context.startService(service);
            }

            // Updating by ComponentName applies these RemoteViews to every instance of this widget
            // at once.
            ComponentName name = new ComponentName(context, BlueWayWidget1x1.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            appWidgetManager.updateAppWidget(name, views1x1);
        }
        if (updateAction.equals(intent.getAction())) {
            RemoteViews views1x1 = new RemoteViews(context.getPackageName(), R.layout.blueway_widget_1x1);

            // Uses the static value as loaded earlier in this process, without reading the
            // database.
            if (BlueWayService.disableService == 0){
                views1x1.setImageViewResource(R.id.appwidget_image,
                        R.drawable.blueway);
            } else {
                views1x1.setImageViewResource(R.id.appwidget_image,
                        R.drawable.blueway_widget);
            }
            ComponentName name = new ComponentName(context, BlueWayWidget1x1.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            appWidgetManager.updateAppWidget(name, views1x1);
        }
        // Called last so the base class still dispatches standard widget broadcasts, such as
        // update requests, to onUpdate.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,int[] appWidgetIds) {
        // Number of widgets
        final int N = appWidgetIds.length;

        // Perform an update on all Blueway widgets currently present
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];
            RemoteViews views1x1 = new RemoteViews(context.getPackageName(), R.layout.blueway_widget_1x1);
            // Create an intent addressed to this class
            Intent intent = new Intent(context, BlueWayWidget1x1.class);
            // set the action for the intent
            intent.setAction(imageClickAction);

            // Reads the stored flag so each redraw matches the saved setting and the static is
            // refreshed for later use.
            ActivityDatabaseHelper helper = new ActivityDatabaseHelper(context);
            BlueWayService.disableService = helper.getDisableService();
            if (BlueWayService.disableService == 0){
                views1x1.setImageViewResource(R.id.appwidget_image,
                        R.drawable.blueway);
            } else {
                views1x1.setImageViewResource(R.id.appwidget_image,
                        R.drawable.blueway_widget);
            }

            // Request code 0 and flag 0 give every instance an equal PendingIntent, so each tap
            // sends the same imageClickAction broadcast.
            PendingIntent imgPendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            views1x1.setOnClickPendingIntent(R.id.appwidget_image, imgPendingIntent);

            appWidgetManager.updateAppWidget(appWidgetId, views1x1);
        }
    }
}

/*
 * A home-screen widget whose buttons reach PlaybackService through action PendingIntents and whose
 * labels mirror the service's static title, subtitle and playing fields. Each onUpdate rebuilds
 * the views of every instance. PlaybackService calls onUpdate by broadcast after each notification
 * change, but only while widgetActive is true.
 */
package fm.anon.player;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

public class Widget extends AppWidgetProvider {
    /**
     * Read by PlaybackService.updateNotification to decide whether to send widget refreshes. It is
     * set on enable and on every update, and cleared when the last instance is removed.
     */
    public static boolean widgetActive = false;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // Set here as well as in onEnabled, so updates also turn refreshes back on after a process
        // restart resets the static.
        widgetActive = true;
        final int N = appWidgetIds.length;
        Context ctx = context.getApplicationContext();
        PendingIntent contentIntent, playIntent, stopIntent, prevIntent, nextIntent;
        contentIntent = PendingIntent.getActivity(ctx, 0, new Intent(ctx, Home.class), 0);

        // One set of PendingIntents is shared by all widget instances. They address the service by
        // action within this package.
        playIntent = PendingIntent.getService(ctx, 0, new Intent(PlaybackService.ACTION_PLAY).setPackage(ctx.getPackageName()), 0);
        stopIntent = PendingIntent.getService(ctx, 0, new Intent(PlaybackService.ACTION_STOP).setPackage(ctx.getPackageName()), 0);
        nextIntent = PendingIntent.getService(ctx, 0, new Intent(PlaybackService.ACTION_NEXT).setPackage(ctx.getPackageName()), 0);
        prevIntent = PendingIntent.getService(ctx, 0, new Intent(PlaybackService.ACTION_PREV).setPackage(ctx.getPackageName()), 0);

        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);

            views.setOnClickPendingIntent(R.id.home, contentIntent);
            views.setOnClickPendingIntent(R.id.prev, prevIntent);
            views.setOnClickPendingIntent(R.id.play, playIntent);
            views.setOnClickPendingIntent(R.id.stop, stopIntent);
            views.setOnClickPendingIntent(R.id.next, nextIntent);
            views.setTextViewText(R.id.title, PlaybackService.title);
            views.setTextViewText(R.id.subtitle, PlaybackService.subtitle);

            // Exactly one of Play and Stop is visible, chosen from the playing flag at the time of
            // this update.
            if (PlaybackService.playing) {
                views.setViewVisibility(R.id.play, View.GONE);
                views.setViewVisibility(R.id.stop, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.play, View.VISIBLE);
                views.setViewVisibility(R.id.stop, View.GONE);
            }

            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }


    @Override
    public void onEnabled(Context context) {
        widgetActive = true;
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        // Called when the last widget instance is removed, which stops PlaybackService from
        // sending widget refresh broadcasts.
        widgetActive = false;
        super.onDisabled(context);
    }
}

/*
 * Builds this widget's RemoteViews, attaches a PendingIntent to each image button and pushes the
 * result to every placed instance of the provider. The start/pause button shows the pause icon and
 * action while settings.logging is true, and the play icon and start action otherwise. A static
 * DashboardStore listener is added in onEnabled and onUpdate and removed in onDisabled. It redraws
 * the widget on GPS group changes, throttled through lastGpsTime. Every action except openAction
 * is delivered to TaskIntentService. openAction, and any unmatched action, opens ActivityMap2.
 */
package com.obdera.oruxmaps.actividades;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.aswings.R;
import com.obdera.oruxmaps.Aplicacion;

import unnamed.DashboardStore;

/**
 * App widget whose buttons send their actions to TaskIntentService, and which redraws itself when the
 * recording state or GPS data changes.
 */
public class Widget extends AppWidgetProvider {

    public static final String startRecordAction = "com.aswings.INTENT_START_RECORD";
    public static final String pauseRecordAction = "com.aswings.INTENT_PAUSE_RECORD";
    public static final String avisosAction = "com.aswings.INTENT_AVISOS";
    public static final String stopRecordAction = "com.aswings.INTENT_STOP_RECORD";
    public static final String newWaypointAction = "com.aswings.INTENT_NEW_WAYPOINT";
    public static final String openAction = "com.aswings.INTENT_OPEN";

    /**
     * Minimum gap, in milliseconds, between two GPS-triggered redraws.
     */
    private final static int GPS_WIDGET_UPDATE_PERIOD = 10000;
    /**
     * Starts at 0, so the first GPS change after the class loads always redraws; it is static, so
     * all widget instances share this one throttle.
     */
    private static long lastGpsTime;
    private static DashboardStore.DashboardListener gpsListener = new DashboardStore.DashboardListener() {
        @Override
        public void onGroupChanged(DashboardStore.DashboardGroup group) {
            if( group == DashboardStore.DashboardGroup.GPS) {
                long now = System.currentTimeMillis();
                // Example: a redraw at 100000 ms and a GPS change at 108000 ms give a gap of 8000
                // ≤ 10000, so it is skipped; a gap of exactly 10000 is also skipped, and only
                // 110001 or later redraws.
                if ((now - lastGpsTime) <= GPS_WIDGET_UPDATE_PERIOD)
                    return;
                // The listener has no Context of its own, so it uses the application singleton.
                Widget.refreshWidget(Aplicacion.instance);
                // The timestamp is stored only after a redraw, so skipped events do not push back
                // the next allowed redraw.
                lastGpsTime = now;
            }
        }
    };

    @Override
    public void onEnabled(Context context) {
		super.onEnabled(context);
        // Android calls onEnabled when the first widget instance is placed and onDisabled when the
        // last one is removed. The static listener lives for that span (onUpdate adds it again
        // after a process restart).
        DashboardStore.getInstance().addListener(gpsListener);
	}

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        DashboardStore.getInstance().removeListener(gpsListener);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        DashboardStore.getInstance().addListener(gpsListener);
        // Each update rebuilds the full view from current state rather than patching the existing
        // views.
        refreshWidget(context);
    }

    /**
     * Every click handler is set again on each call because the pushed RemoteViews replace
     * whatever the widget showed before.
     */
    public static void refreshWidget(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.widget);

        PendingIntent pendingIntent1 = getPendingIntent(context,
                Widget.newWaypointAction);
        if (pendingIntent1 != null) {
            views.setOnClickPendingIntent(R.id.imageViewSitio, pendingIntent1);
        }

        pendingIntent1 = getPendingIntent(context, Widget.openAction);
        if (pendingIntent1 != null) {
            views.setOnClickPendingIntent(R.id.imageViewIcon, pendingIntent1);
        }

        pendingIntent1 = getPendingIntent(context, Widget.avisosAction);
        if (pendingIntent1 != null) {
            views.setOnClickPendingIntent(R.id.imageViewAvisos, pendingIntent1);
        }

        pendingIntent1 = getPendingIntent(context, Widget.stopRecordAction);
        if (pendingIntent1 != null) {
            views.setOnClickPendingIntent(R.id.imageViewStop, pendingIntent1);
        }

        // The button's icon and the action it sends both depend on this flag, so they stay
        // consistent: pause while recording, start while not.
        if (Aplicacion.instance.settings.logging) {
            views.setImageViewResource(R.id.imageViewStartPause,
                    R.drawable.aw_widget_pausa);
            pendingIntent1 = getPendingIntent(context, Widget.pauseRecordAction);
            if (pendingIntent1 != null) {
                views.setOnClickPendingIntent(R.id.imageViewStartPause,
                        pendingIntent1);
            }
        } else {
            views.setImageViewResource(R.id.imageViewStartPause,
                    R.drawable.aw_widget_play);
            pendingIntent1 = getPendingIntent(context, Widget.startRecordAction);
            if (pendingIntent1 != null) {
                views.setOnClickPendingIntent(R.id.imageViewStartPause,
                        pendingIntent1);
            }
        }
        // Sends the result to all instances at once; refreshWidget never uses per-instance ids.
        pushViews(context, views);
    }

    /**
     * Returns a service PendingIntent for the five recording and alert actions, and an activity
     * PendingIntent for anything else.
     */
    public static PendingIntent getPendingIntent(Context context, String action) {
        if (startRecordAction.equals(action)) {
            Intent intent = new Intent(startRecordAction).setClass(context, TaskIntentService.class);
            // Request code 0 is reused for every action. The intents differ by action, so the
            // system keeps a separate PendingIntent for each. FLAG_UPDATE_CURRENT refreshes an
            // existing match rather than creating a duplicate.
            return PendingIntent.getService(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);	
        }
        if (pauseRecordAction.equals(action)) {
            Intent intent = new Intent(pauseRecordAction).setClass(context, TaskIntentService.class);
            return PendingIntent.getService(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);	
        }
        if (avisosAction.equals(action)) {
            Intent intent = new Intent(avisosAction).setClass(context, TaskIntentService.class);
            return PendingIntent.getService(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);	
        }
        if (stopRecordAction.equals(action)) {
            Intent intent = new Intent(stopRecordAction).setClass(context, TaskIntentService.class);
            return PendingIntent.getService(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);	
        }
        if (newWaypointAction.equals(action)) {
            Intent intent = new Intent(newWaypointAction).setClass(context, TaskIntentService.class);
            return PendingIntent.getService(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);	
        }

        // Entrar desde el icono
        Intent launchAct = new Intent(Aplicacion.instance, ActivityMap2.class);
        // Reached for openAction and for any unrecognised string, including null, because each
        // check above calls equals on a constant.
        return PendingIntent.getActivity(context, 0, launchAct,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);	
    }

    public static void pushViews(Context context, RemoteViews views) {
        // A ComponentName for the provider class addresses every instance of it, whatever its
        // widget id.
        ComponentName widget = new ComponentName(context, Widget.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        try {
            manager.updateAppWidget(widget, views);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

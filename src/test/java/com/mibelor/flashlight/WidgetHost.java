/*
 * Shadows AppWidgetManager so that an update sent by provider reaches every widget id held for
 * that provider, by reusing the id-based update. Robolectric applies this shadow only where a
 * config lists it.
 */
package com.mibelor.flashlight;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home screen's widget host: an update for a provider reaches each of its widgets, as on a
 * phone (Robolectric's own host takes updates by widget id only).
 */
@Implements(AppWidgetManager.class)
public class WidgetHost extends ShadowAppWidgetManager {
    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        // An empty id array updates no widget.
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}

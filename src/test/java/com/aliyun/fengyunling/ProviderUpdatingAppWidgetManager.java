/*
 * Makes provider-wide widget updates reach the widget ids that the shadow has registered for that
 * provider. It forwards them to the id-array overload that the shadow already records.
 */
package com.aliyun.fengyunling;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** ShadowAppWidgetManager leaves updateAppWidget(ComponentName, RemoteViews) to the real (no-op) code. */
@Implements(AppWidgetManager.class)
public class ProviderUpdatingAppWidgetManager extends ShadowAppWidgetManager {
    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        // getAppWidgetIds yields only ids bound to this provider; with none bound, the update
        // reaches nothing.
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}

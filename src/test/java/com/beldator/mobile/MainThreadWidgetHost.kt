package com.beldator.mobile

import android.appwidget.AppWidgetManager
import android.os.Handler
import android.os.Looper
import android.widget.RemoteViews
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager

/**
 * The home screen's widget host as a launcher runs it: an update that the app sends from a worker
 * thread is applied on the host's main thread, in order, as a launcher applies it on its own. Robolectric's
 * host would apply it on the worker's thread, while a test on the main thread reads the same views.
 */
@Implements(AppWidgetManager::class)
class MainThreadWidgetHost : ShadowAppWidgetManager() {
    @Implementation
    override fun updateAppWidget(appWidgetId: Int, views: RemoteViews) {
        if (Looper.myLooper() == Looper.getMainLooper()) super.updateAppWidget(appWidgetId, views)
        else Handler(Looper.getMainLooper()).post { super.updateAppWidget(appWidgetId, views) }
    }
}

/*
 * Draws the agenda home-screen widget from cached mail data and keeps its background refresh
 * schedule running. Each lifecycle callback first repaints from the cache via `updateAll`, then
 * asks `OrcaMailData` to refresh. `update` binds a collection service to the list and wires
 * per-widget click intents that reuse helpers from `OrcaInboxWidget`.
 */
package com.beldator.mobile

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews

class OrcaAgendaWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        updateAll(context)
        // Repaints from the cache first so the widget shows something immediately; the non-forced
        // refresh then fetches newer data.
        OrcaMailData.ensureScheduled(context)
        OrcaMailData.refreshSoon(context)
    }

    override fun onEnabled(context: Context) {
        OrcaMailData.ensureScheduled(context)
        OrcaMailData.refreshSoon(context, force = true)
    }

    override fun onDisabled(context: Context) {
        // Cancels the shared schedule only when `hasAnyWidget` reports that no widget remains.
        if (!OrcaMailData.hasAnyWidget(context)) OrcaMailData.cancelSchedule(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super must run so the standard widget broadcasts still reach onUpdate, onEnabled and
        // onDisabled.
        super.onReceive(context, intent)
        if (intent.action == ACTION_REFRESH) {
            OrcaMailData.refreshSoon(context, force = true)
            updateAll(context)
        }
    }

    companion object {
        const val ACTION_REFRESH = "com.beldator.mobile.widget.AGENDA_REFRESH"

        fun updateAll(context: Context) {
            val manager = AppWidgetManager.getInstance(context) ?: return
            val ids = manager.getAppWidgetIds(ComponentName(context, OrcaAgendaWidget::class.java))
            if (ids == null || ids.isEmpty()) return
            for (id in ids) update(context, manager, id)
            // Tells the list's remote adapter to reload its rows; updateAppWidget alone does not
            // refresh collection contents.
            manager.notifyAppWidgetViewDataChanged(ids, R.id.agenda_list)
        }

        private fun update(context: Context, manager: AppWidgetManager, widgetId: Int) {
            val views = RemoteViews(context.packageName, R.layout.widget_agenda)
            val data = OrcaMailData.readCached(context)

            views.setTextViewText(R.id.agenda_date, OrcaMailSnapshot.headerDate(System.currentTimeMillis()))
            views.setTextViewText(R.id.agenda_caption, OrcaInboxWidget.caption(context, data))

            // Each request code is offset by the widget id, so every widget instance gets its own
            // PendingIntent rather than sharing one.
            val open = OrcaInboxWidget.openApp(context, RC_OPEN + widgetId, "__event__:")
            views.setOnClickPendingIntent(R.id.agenda_title_block, open)
            views.setOnClickPendingIntent(R.id.agenda_refresh,
                OrcaInboxWidget.broadcast(context, RC_REFRESH + widgetId, ACTION_REFRESH, widgetId, OrcaAgendaWidget::class.java))

            val service = Intent(context, OrcaAgendaWidgetService::class.java).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                // Writing the intent into its own data URI makes intents for different widget ids
                // unequal under Intent.filterEquals, so each widget binds its own factory.
                this.data = Uri.parse(this.toUri(Intent.URI_INTENT_SCHEME))
            }
            views.setRemoteAdapter(R.id.agenda_list, service)
            views.setEmptyView(R.id.agenda_list, R.id.agenda_empty)
            // The empty-list text shows "not connected" first, then any cached error, and
            // otherwise a loading message.
            views.setTextViewText(R.id.agenda_empty, when {
                !data.configured -> context.getString(R.string.mail_widget_not_connected)
                data.error.isNotEmpty() -> data.error
                else -> context.getString(R.string.mail_widget_loading)
            })
            views.setPendingIntentTemplate(
                R.id.agenda_list,
                OrcaInboxWidget.listTemplate(context, RC_TEMPLATE + widgetId)
            )
            manager.updateAppWidget(widgetId, views)
        }

        /**
         * The bases are 100,000 apart, so the three request-code ranges stay separate while widget
         * ids remain below that.
         */
        private const val RC_OPEN = 4_000_000
        private const val RC_REFRESH = 4_100_000
        private const val RC_TEMPLATE = 4_200_000
    }
}

package com.beldator.mobile

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.RemoteViews

/**
 * Inbox + Compose widget.
 *
 * The list is a RemoteViewsService backed by the cached shared snapshot;
 * network refresh is a separate background job, never the bind path.
 */
class OrcaInboxWidget : AppWidgetProvider() {

  /**
   * Renders from the cached snapshot first so the widget shows something at once, then makes sure
   * the schedule exists and asks for a refresh.
   */
  override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
    updateAll(context)
    OrcaMailData.ensureScheduled(context)
    OrcaMailData.refreshSoon(context)
  }

  /**
   * Runs when the first instance of this provider is placed.
   */
  override fun onEnabled(context: Context) {
    OrcaMailData.ensureScheduled(context)
    OrcaMailData.refreshSoon(context, true)
  }

  override fun onDisabled(context: Context) {
    // Runs when the last instance is removed; the schedule is cancelled only if hasAnyWidget
    // reports no remaining widget.
    if (!OrcaMailData.hasAnyWidget(context)) OrcaMailData.cancelSchedule(context)
  }

  override fun onDeleted(context: Context, appWidgetIds: IntArray) {
    // Filters are stored per widget id, so the ids being removed drop theirs.
    OrcaMailData.clearFilters(context, appWidgetIds)
  }

  override fun onReceive(context: Context, intent: Intent) {
    // super dispatches the standard widget broadcasts to onUpdate, onDeleted and the others before
    // the custom actions below.
    super.onReceive(context, intent)
    when (intent.action) {
      ACTION_REFRESH -> {
        OrcaMailData.refreshSoon(context, true)
        updateAll(context)
      }
      ACTION_CYCLE_FILTER -> {
        val id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        // A cycle request without a widget id is ignored.
        if (id == AppWidgetManager.INVALID_APPWIDGET_ID) return
        // Cycle: all-folders → each known folder → all…
        val folders = listOf("") + OrcaMailData.readCached(context).snapshot?.mailboxes.orEmpty()
        // A stored filter the list no longer holds gives indexOf -1, coerced to 0, so the next
        // step lands on the first folder.
        val current = folders.indexOf(OrcaMailData.filterFor(context, id)).coerceAtLeast(0)
        // The list always starts with "", so it is never empty and the modulo is safe. With ["",
        // "A", "B"] and filter "B": (2 + 1) % 3 = 0, back to all folders.
        OrcaMailData.setFilter(context, id, folders[(current + 1) % folders.size])
        val manager = AppWidgetManager.getInstance(context) ?: return
        update(context, manager, id)
        // The list binds its own RemoteViewsFactory; data changed → rebind.
        manager.notifyAppWidgetViewDataChanged(intArrayOf(id), R.id.inbox_list)
      }
    }
  }

  companion object {
    const val ACTION_REFRESH = "com.beldator.mobile.widget.INBOX_REFRESH"
    const val ACTION_CYCLE_FILTER = "com.beldator.mobile.widget.INBOX_CYCLE_FILTER"

    // Request-code bases, offset by the widget id so every instance gets its
    // own PendingIntents.
    private const val RC_OPEN = 3_000_000
    private const val RC_COMPOSE = 3_100_000
    private const val RC_REFRESH = 3_200_000
    private const val RC_FILTER = 3_300_000
    /**
     * The bases are 100_000 apart, so codes stay distinct per kind while widget ids are below
     * 100_000.
     */
    private const val RC_TEMPLATE = 3_400_000

    /** Re-renders every placed instance. */
    fun updateAll(context: Context) {
      val manager = AppWidgetManager.getInstance(context) ?: return
      val ids = manager.getAppWidgetIds(ComponentName(context, OrcaInboxWidget::class.java)) ?: return
      // With no placed instances there is nothing to render or notify.
      if (ids.isEmpty()) return
      for (id in ids) update(context, manager, id)
      // Each list's factory reloads only after this notify, so it follows the header updates.
      manager.notifyAppWidgetViewDataChanged(ids, R.id.inbox_list)
    }

    private fun update(context: Context, manager: AppWidgetManager, widgetId: Int) {
      val views = RemoteViews(context.packageName, R.layout.widget_inbox)
      val cached = OrcaMailData.readCached(context)
      val snapshot = cached.snapshot

      // Drop a filter for a mailbox the snapshot no longer lists.
      val filter = OrcaMailData.shownFilter(context, widgetId, snapshot)
      // Without a snapshot the count is 0, which hides the badge.
      val unread = snapshot?.unreadFor(filter) ?: 0
      if (unread > 0) {
        views.setViewVisibility(R.id.inbox_unread, View.VISIBLE)
        // The text caps at "99+" while the content description keeps the full count, e.g. 150
        // shows "99+" and reads "150 unread".
        views.setTextViewText(R.id.inbox_unread, if (unread > 99) "99+" else unread.toString())
        views.setContentDescription(R.id.inbox_unread, "$unread unread")
      } else {
        views.setViewVisibility(R.id.inbox_unread, View.GONE)
      }
      // Folder names are shown as their snapshot markers.
      val filterLabel = if (filter.isEmpty()) context.getString(R.string.mail_widget_all) else OrcaMailSnapshot.mailboxMarker(filter)
      views.setTextViewText(R.id.inbox_filter, filterLabel)
      views.setContentDescription(R.id.inbox_filter, "Mailbox: $filterLabel. Tap to change")
      // The filter chip is hidden when the snapshot lists fewer than two mailboxes, and shown
      // while there is no snapshot.
      views.setViewVisibility(R.id.inbox_filter, if (snapshot == null || snapshot.mailboxes.size >= 2) View.VISIBLE else View.GONE)
      views.setTextViewText(R.id.inbox_caption, caption(context, cached))

      // PendingIntents with the same request code and intent are the same object, so
      // FLAG_UPDATE_CURRENT would let one instance overwrite another's extras.
      views.setOnClickPendingIntent(R.id.inbox_title, openApp(context, RC_OPEN + widgetId, "__mail__:"))
      views.setOnClickPendingIntent(R.id.inbox_compose, openApp(context, RC_COMPOSE + widgetId, "__compose__"))
      views.setOnClickPendingIntent(R.id.inbox_refresh, broadcast(context, RC_REFRESH + widgetId, ACTION_REFRESH, widgetId))
      views.setOnClickPendingIntent(R.id.inbox_filter, broadcast(context, RC_FILTER + widgetId, ACTION_CYCLE_FILTER, widgetId))

      val serviceIntent = Intent(context, OrcaInboxWidgetService::class.java).apply {
        putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        // setRemoteAdapter keys the factory by this URI: without a per-widget
        // one, every instance shares one identity.
        data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
      }
      @Suppress("DEPRECATION")
      views.setRemoteAdapter(R.id.inbox_list, serviceIntent)
      views.setEmptyView(R.id.inbox_list, R.id.inbox_empty)
      views.setTextViewText(R.id.inbox_empty, emptyText(context, cached, filter))
      views.setPendingIntentTemplate(R.id.inbox_list, listTemplate(context, RC_TEMPLATE + widgetId))

      // This replaces the whole view set, so every field is set on each update.
      manager.updateAppWidget(widgetId, views)
    }

    /**
     * The caption joins the newest error with the data age (snapshot
     * fetchedAt): the error leads, the age trails.
     */
    fun caption(context: Context, cached: OrcaMailData.Cached): String {
      // While refreshing, the caption shows only that, hiding any error and the age.
      if (cached.refreshing) return context.getString(R.string.mail_widget_refreshing)
      val age = OrcaMailSnapshot.ageCaption(cached.fetchedAt, System.currentTimeMillis())
      return when {
        cached.error.isNotEmpty() && age.isNotEmpty() -> "${cached.error} · $age"
        cached.error.isNotEmpty() -> cached.error
        else -> age
      }
    }

    /**
     * The order matters. "Not connected" wins over everything, and the error shows here only when
     * there is no snapshot to list.
     */
    private fun emptyText(context: Context, cached: OrcaMailData.Cached, filter: String): String = when {
      !cached.configured -> context.getString(R.string.mail_widget_not_connected)
      cached.snapshot == null && cached.error.isNotEmpty() -> cached.error
      cached.snapshot == null -> context.getString(R.string.mail_widget_loading)
      filter.isNotEmpty() -> context.getString(R.string.mail_widget_inbox_empty_filtered, OrcaMailSnapshot.mailboxMarker(filter))
      else -> context.getString(R.string.mail_widget_inbox_empty)
    }

    fun openApp(context: Context, requestCode: Int, action: String): PendingIntent {
      val intent = Intent(context, MainActivity::class.java).apply {
        putExtra("quick_action", action)
        // NEW_TASK is required to start an activity from a non-activity context; CLEAR_TOP reuses
        // an existing MainActivity.
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
      }
      return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    fun broadcast(
      context: Context,
      requestCode: Int,
      action: String,
      widgetId: Int,
      target: Class<*> = OrcaInboxWidget::class.java,
    ): PendingIntent {
      val intent = Intent(context, target).apply {
        this.action = action
        putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
      }
      // IMMUTABLE, not MUTABLE — these carry no fill-in data. The row clicks
      // do: the RemoteViewsService attaches fillInIntent per item.
      return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /** Template for the mutable list items; row intents arrive as fillInIntent. */
    fun listTemplate(context: Context, requestCode: Int): PendingIntent {
      // Before Android 12 the flag is 0, and such PendingIntents are mutable by default.
      val intent = Intent(context, OrcaWidgetLinkActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)
      // From Android 12 a PendingIntent must declare its mutability; the
      // template has to be MUTABLE so each row's fillInIntent can be merged in.
      return PendingIntent.getActivity(
        context, requestCode, intent,
        PendingIntent.FLAG_UPDATE_CURRENT or
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0,
      )
    }
  }
}

package com.beldator.mobile

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import org.json.JSONObject

/**
 * The presence widget: the four queue counts, the next meeting with its countdown and brief
 * state, and the age of the snapshot the front-end stored through setPresenceSnapshot.
 */
class OrcaWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        refresh(context)
    }

    companion object {
        private val QUEUES = listOf(
            Triple("decisions", R.id.count_decisions, R.id.cell_decisions),
            Triple("drafts", R.id.count_drafts, R.id.cell_drafts),
            Triple("followups", R.id.count_followups, R.id.cell_followups),
            Triple("scheduling", R.id.count_scheduling, R.id.cell_scheduling),
        )

        /** The stored presence snapshot; an empty object when none is stored or it is unreadable. */
        fun snapshot(context: Context): JSONObject = try {
            JSONObject(
                context.getSharedPreferences("orca_config", Context.MODE_PRIVATE)
                    .getString("presence_snapshot", null) ?: "{}",
            )
        } catch (_: Exception) {
            JSONObject()
        }

        /** Items waiting across the four queues. */
        fun openCount(snapshot: JSONObject): Int = QUEUES.sumOf { snapshot.optInt(it.first, 0) }

        /** Redraws every placed presence widget from the stored snapshot. */
        fun refresh(context: Context) {
            val manager = AppWidgetManager.getInstance(context) ?: return
            val ids = manager.getAppWidgetIds(ComponentName(context, OrcaWidget::class.java)) ?: return
            if (ids.isEmpty()) return
            val views = render(context, snapshot(context), System.currentTimeMillis())
            for (id in ids) manager.updateAppWidget(id, views)
        }

        private fun render(context: Context, snap: JSONObject, now: Long): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.widget_layout)
            for ((name, countId, _) in QUEUES) {
                views.setTextViewText(countId, snap.optInt(name, 0).toString())
            }
            val meeting = snap.optJSONObject("next_meeting")
            val empty = openCount(snap) == 0 && meeting == null
            views.setViewVisibility(R.id.content, if (empty) View.GONE else View.VISIBLE)
            views.setViewVisibility(R.id.empty_state, if (empty) View.VISIBLE else View.GONE)
            if (meeting != null) {
                views.setViewVisibility(R.id.meeting_row, View.VISIBLE)
                views.setTextViewText(
                    R.id.meeting_title,
                    context.getString(R.string.widget_next_meeting, meeting.optString("title").ifBlank { "(No title)" }),
                )
                val start = OrcaMailSnapshot.parseIso(meeting.optString("start"))
                views.setTextViewText(R.id.meeting_countdown, if (start == null) "" else countdown(start, now))
                views.setTextViewText(
                    R.id.meeting_brief,
                    context.getString(
                        if (meeting.optBoolean("brief_ready", false)) R.string.widget_brief_ready
                        else R.string.widget_brief_missing,
                    ),
                )
            } else {
                views.setViewVisibility(R.id.meeting_row, View.GONE)
            }
            val updatedAt = OrcaMailSnapshot.parseIso(snap.optString("updated_at")) ?: 0L
            views.setTextViewText(R.id.age_caption, OrcaMailSnapshot.ageCaption(updatedAt, now))

            val open = PendingIntent.getActivity(
                context, 0,
                Intent(context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            views.setOnClickPendingIntent(R.id.widget_root, open)
            for ((_, _, cellId) in QUEUES) views.setOnClickPendingIntent(cellId, open)
            return views
        }

        /** "now" once started, "in 25 min" within the hour, "in 3 h" after that. */
        private fun countdown(start: Long, now: Long): String {
            val min = (start - now) / 60_000L
            return when {
                min <= 0 -> "now"
                min < 60 -> "in $min min"
                else -> "in ${min / 60} h"
            }
        }
    }
}

/*
 * Feeds a collection widget with agenda rows built from the cached snapshot. onDataSetChanged
 * rebuilds the row list, and getCount and getViewAt read only that list, so views show the state
 * of the last refresh. Each row is drawn with one of three layouts chosen by its kind: section
 * header, empty-state text or event. Event rows set fill-in intents, which the widget's click
 * template merges into its own intent.
 */
package com.beldator.mobile

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.beldator.mobile.OrcaMailSnapshot.AgendaItem
import com.beldator.mobile.OrcaMailSnapshot.AgendaRow
import com.beldator.mobile.OrcaMailSnapshot.agendaRows
import com.beldator.mobile.OrcaMailSnapshot.agendaTime
import com.beldator.mobile.OrcaMailSnapshot.responseLabel

/** Supplies agenda rows: event rows plus section and empty rows. */
internal class AgendaFactory(private val context: Context) : RemoteViewsService.RemoteViewsFactory {
    /**
     * Replaced whole on each refresh and cleared on destroy.
     */
    private var rows: List<AgendaRow> = emptyList()

    override fun onCreate() {}

    override fun onDataSetChanged() {
        val snapshot = OrcaMailData.readCached(context).snapshot
        // With no cached snapshot the widget shows zero rows.
        rows = if (snapshot == null) emptyList()
        else agendaRows(snapshot.agenda, System.currentTimeMillis())
    }

    override fun onDestroy() {
        rows = emptyList()
    }

    override fun getCount(): Int = rows.size

    /**
     * getOrNull turns a position past the end of the list into a blank empty-row layout instead of
     * an exception.
     */
    override fun getViewAt(position: Int): RemoteViews = when (val row = rows.getOrNull(position)) {
        is AgendaRow.Section -> RemoteViews(context.packageName, R.layout.widget_agenda_section).apply {
            setTextViewText(R.id.section_title, row.title)
        }

        is AgendaRow.Empty -> RemoteViews(context.packageName, R.layout.widget_agenda_empty_row).apply {
            setTextViewText(R.id.empty_text, row.text)
        }

        is AgendaRow.Event -> eventRow(row.item)
        null -> RemoteViews(context.packageName, R.layout.widget_agenda_empty_row)
    }

    private fun eventRow(ev: AgendaItem): RemoteViews =
        RemoteViews(context.packageName, R.layout.widget_agenda_row).apply {
            val time = agendaTime(ev)
            setTextViewText(R.id.ev_time, time)
            setTextViewText(R.id.ev_subject, ev.subject.ifBlank { "(No title)" })
            // The location and your-response status, in one text line.
            val meta = listOf(ev.location, responseLabel(ev.response))
                .filter { it.isNotBlank() }.joinToString(" · ")
            setTextViewText(R.id.ev_meta, meta)
            // GONE collapses the line when both location and response label are blank.
            setViewVisibility(R.id.ev_meta, if (meta.isEmpty()) View.GONE else View.VISIBLE)
            // Join button for online meetings with an http(s) link; hidden otherwise.
            val canJoin = ev.isOnline && ev.joinUrl.startsWith("http")
            setViewVisibility(R.id.ev_join, if (canJoin) View.VISIBLE else View.GONE)
            if (canJoin) {
                setOnClickFillInIntent(R.id.ev_join, Intent().putExtra("open_url", ev.joinUrl))
                setContentDescription(R.id.ev_join, "Join ${ev.subject}")
            }
            setContentDescription(
                R.id.ev_root,
                listOf(time, ev.subject, meta).filter { it.isNotBlank() }.joinToString(", "),
            )
            // The Join button sets its own fill-in intent, so a tap there carries open_url instead
            // of this quick_action.
            setOnClickFillInIntent(R.id.ev_root, Intent().putExtra("quick_action", ev.action))
        }

    override fun getItemId(position: Int): Long = position.toLong()
    override fun hasStableIds(): Boolean = false
    /**
     * Must cover the three layouts used in getViewAt.
     */
    override fun getViewTypeCount(): Int = 3
    override fun getLoadingView(): RemoteViews? = null
}

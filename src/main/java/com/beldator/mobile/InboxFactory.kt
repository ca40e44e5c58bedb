package com.beldator.mobile

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.beldator.mobile.OrcaMailSnapshot.MailItem
import com.beldator.mobile.OrcaMailSnapshot.mailTime
import com.beldator.mobile.OrcaMailSnapshot.mailboxMarker

/** Supplies the inbox rows for a given widget id, hiding filtered-out
 *  mailboxes (see [OrcaMailData.filterFor]). */
internal class InboxFactory(
    private val context: Context,
    private val widgetId: Int,
) : RemoteViewsService.RemoteViewsFactory {
    private var rows: List<MailItem> = emptyList()
    // No per-widget filter with more than one mailbox means "unified": show
    // which mailbox each row is from. A single-mailbox user, or one who
    // filtered to only one, sees no redundant marker.
    private var unified: Boolean = true

    override fun onCreate() {}

    override fun onDataSetChanged() {
        val snapshot = OrcaMailData.readCached(context).snapshot
        // A filter for a mailbox the snapshot no longer lists shows every row, as the header does.
        val filter = OrcaMailData.shownFilter(context, widgetId, snapshot)
        rows = snapshot?.itemsFor(filter) ?: emptyList()
        // Unified only with no filter and at least two mailboxes; a null snapshot counts as zero
        // mailboxes, giving false.
        unified = filter.isEmpty() && (snapshot?.mailboxes?.size ?: 0) > 1
    }

    override fun onDestroy() {
        rows = emptyList()
    }

    override fun getCount(): Int = rows.size

    override fun getViewAt(position: Int): RemoteViews {
        // Built before the lookup so an out-of-range position still returns a valid, empty row.
        val views = RemoteViews(context.packageName, R.layout.widget_inbox_row)
        val mail = rows.getOrNull(position)
            ?: return views // data shifted under us; harmless until the next update
        views.setTextViewText(R.id.row_sender, if (!mail.isRead) mail.sender.bold() else mail.sender)
        views.setTextViewText(
            R.id.row_subject,
            (mail.subject.ifBlank { "(No subject)" }).let { if (!mail.isRead) it.bold() else it },
        )
        views.setTextViewText(R.id.row_preview, mail.preview)
        // A blank preview collapses its line instead of leaving an empty gap.
        views.setViewVisibility(R.id.row_preview, if (mail.preview.isBlank()) View.GONE else View.VISIBLE)
        views.setTextViewText(R.id.row_time, mailTime(mail.receivedAt, System.currentTimeMillis()))
        // The bullet only appears for unread mail.
        views.setViewVisibility(R.id.row_dot, if (!mail.isRead) View.VISIBLE else View.INVISIBLE)
        // Attachment glyph.
        views.setViewVisibility(R.id.row_attach, if (mail.hasAttachments) View.VISIBLE else View.GONE)
        // Which mailbox this row is from, when the widget is unified.
        if (unified && mail.mailbox.isNotBlank()) {
            views.setViewVisibility(R.id.row_mailbox, View.VISIBLE)
            views.setTextViewText(R.id.row_mailbox, mailboxMarker(mail.mailbox))
        } else {
            views.setViewVisibility(R.id.row_mailbox, View.GONE)
        }
        // The unread bullet is an unlabelled visual cue; fold the state into
        // the row's own description so screen readers announce unread mail.
        views.setContentDescription(
            R.id.row_root,
            listOfNotNull(
                if (!mail.isRead) "Unread" else null,
                mail.sender, mail.subject, mail.preview,
            ).joinToString(", "),
        )
        views.setOnClickFillInIntent(
            R.id.row_root,
            Intent().putExtra("quick_action", mail.action),
        )
        return views
    }

    private fun String.bold(): CharSequence =
        SpannableString(this).also {
            // Covers the whole string; EXCLUSIVE_EXCLUSIVE leaves text inserted at either edge
            // unbolded.
            it.setSpan(StyleSpan(Typeface.BOLD), 0, it.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

    /**
     * The message id's hash keeps a row's id when rows shift; an out-of-range position falls back
     * to its index.
     */
    override fun getItemId(position: Int): Long = rows.getOrNull(position)?.id?.hashCode()?.toLong() ?: position.toLong()
    /**
     * True only because getItemId derives ids from message ids, not positions.
     */
    override fun hasStableIds(): Boolean = true
    override fun getViewTypeCount(): Int = 1
    override fun getLoadingView(): RemoteViews? = null
}

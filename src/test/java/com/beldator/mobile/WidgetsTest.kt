/*
 * Robolectric tests for the home-screen widgets and the quick-settings tile, driven as a launcher
 * and the system would drive them. Each test first puts state in place. That is either the widget
 * snapshot cache and the presence snapshot in shared preferences, or a snapshot sent through the
 * activity's JavaScript bridge. It then places a widget through the shadow AppWidgetManager and
 * reads the views the launcher holds. List rows come from running the widget's RemoteViewsService
 * factory and inflating each row's RemoteViews. Row taps are replayed by pulling the fill-in
 * intent out of the row's private actions by reflection and starting the link activity with it.
 * Background refreshes are awaited by pumping the main looper until the caption changes.
 */
package com.beldator.mobile

import android.app.Application
import android.app.PendingIntent
import android.service.quicksettings.TileService
import java.lang.reflect.Proxy
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAppWidgetManager

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val launcher: ShadowAppWidgetManager = shadowOf(AppWidgetManager.getInstance(app))
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private val day = 86_400_000L

    /**
     * Formats epoch milliseconds as UTC to the second, so 0 gives "1970-01-01T00:00:00Z"; the
     * milliseconds are dropped.
     */
    private fun iso(ms: Long) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(ms)

    /** The snapshot cache as a fetch leaves it, fresh enough that placing a widget fetches nothing. */
    private fun cacheSnapshot(json: String) {
        // Uses commit rather than apply, so the values are stored before the widget code reads
        // them. Removing last_error means only a later fetch can put an error in the caption.
        app.getSharedPreferences("orca_mail_widget", Context.MODE_PRIVATE).edit()
            .putString("snapshot_json", json).putLong("fetched_at", System.currentTimeMillis()).remove("last_error").commit()
    }

    /**
     * If the id is not in the tree, findViewById gives null and this fails with a
     * NullPointerException rather than an assertion message.
     */
    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    /**
     * The intent carries the widget id, as the launcher's adapter intent does. onDataSetChanged is
     * called once so that count and getViewAt reflect the cache as it is now. After the cache
     * changes, a new factory must be built.
     */
    private fun <T : RemoteViewsService> factory(service: Class<T>, widgetId: Int): RemoteViewsService.RemoteViewsFactory {
        val intent = Intent(app, service).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        return Robolectric.buildService(service, intent).create().get().onGetViewFactory(intent)
            .also { it.onDataSetChanged() }
    }

    /**
     * Applies the row into a throwaway FrameLayout parent, giving a real view tree to search.
     */
    private fun row(f: RemoteViewsService.RemoteViewsFactory, i: Int): View =
        f.getViewAt(i).apply(app, FrameLayout(app))

    /**
     * Reads a private field by name, searching the class and then each superclass, because the
     * fields sit on framework classes. If no class has the field, it fails with error.
     */
    private fun field(o: Any, name: String): Any? {
        var c: Class<*>? = o.javaClass
        while (c != null) {
            c.declaredFields.firstOrNull { it.name == name }?.let { it.isAccessible = true; return it.get(o) }
            c = c.superclass
        }
        error("no field $name")
    }

    /** The fill-in intent a list row hands the list's template when its view [viewId] is tapped. */
    private fun fillIn(rv: RemoteViews, viewId: Int): Intent {
        // Takes the first SetOnClickResponse action registered for viewId. It throws
        // NoSuchElementException if the row set no click response on that view.
        val action = (field(rv, "mActions") as List<*>).first {
            it!!.javaClass.simpleName == "SetOnClickResponse" && field(it, "mViewId") == viewId
        }!!
        // The fill-in intent is what the launcher merges into the list template's PendingIntent on
        // a tap.
        return field(field(action, "mResponse")!!, "mFillIntent") as Intent
    }

    /**
     * Only create runs, so the link activity must start its target from onCreate.
     * nextStartedActivity removes the intent from the started queue, so each started intent is
     * read once.
     */
    private fun startedBy(linkExtras: Intent): Intent {
        Robolectric.buildActivity(OrcaWidgetLinkActivity::class.java, linkExtras).create()
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun inboxWidgetDrawsSnapshotCyclesFilterAndRefreshes() {
        // Captured once, so the one-minute and two-day ages below are measured from the same
        // instant.
        val now = System.currentTimeMillis()
        cacheSnapshot(
            """{"owner_email":"ann@a.com","updated_at":"${iso(now)}","unread_total":3,
               "unread_by_mailbox":{"ann@a.com":2,"ann@b.org":1},
               "items":[{"id":"m1","mailbox":"ann@a.com","from_name":"Bob Lee","subject":"Budget",
                         "preview":"Numbers   attached","received_at":"${iso(now - 60_000)}","is_read":false,"has_attachments":true},
                        {"id":"m2","mailbox":"ann@b.org","from_address":"cy@b.org","subject":"",
                         "received_at":"${iso(now - 2 * day)}","is_read":true}]}""",
        )
        val id = launcher.createWidget(OrcaInboxWidget::class.java, R.layout.widget_inbox)
        // Placing it starts a refresh in the background; its redraw lands before the taps below.
        awaitTrue("the placement's refresh") { text(launcher.getViewFor(id), R.id.inbox_caption).startsWith("Open Orca once") }
        // getViewFor returns the views as last updated, so root is fetched again after each
        // change.
        var root = launcher.getViewFor(id)
        assertEquals("3", text(root, R.id.inbox_unread))
        assertEquals("All", text(root, R.id.inbox_filter))

        var rows = factory(OrcaInboxWidgetService::class.java, id)
        assertEquals(2, rows.count)
        val first = row(rows, 0)
        assertEquals("Bob Lee", text(first, R.id.row_sender))
        assertEquals("Numbers attached", text(first, R.id.row_preview))
        assertEquals("a.com", text(first, R.id.row_mailbox))
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.row_attach).visibility)
        // m2 has an empty subject.
        assertEquals("(No subject)", text(row(rows, 1), R.id.row_subject))

        // A row's tap goes through the link activity to MainActivity with the mail's action.
        val opened = startedBy(fillIn(rows.getViewAt(0), R.id.row_root))
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        // The action is "__mail__:" + mailbox + "|" + message id.
        assertEquals("__mail__:ann@a.com|m1", opened.getStringExtra("quick_action"))

        // The filter chip steps to the first mailbox: its count, its rows, no mailbox markers.
        root.findViewById<View>(R.id.inbox_filter).performClick()
        // The click's update is applied once the main looper runs.
        idleMain()
        root = launcher.getViewFor(id)
        assertEquals("a.com", text(root, R.id.inbox_filter))
        assertEquals("2", text(root, R.id.inbox_unread))
        rows = factory(OrcaInboxWidgetService::class.java, id)
        assertEquals(1, rows.count)
        assertEquals(View.GONE, row(rows, 0).findViewById<View>(R.id.row_mailbox).visibility)
        // A snapshot that no longer lists the chosen mailbox: the list falls back to all, as the chip does.
        cacheSnapshot("""{"owner_email":"ann@a.com","items":[{"id":"m3","mailbox":"ann@b.org","subject":"Hi"}]}""")
        // A fresh factory is needed here, so that onDataSetChanged reads the rewritten cache.
        assertEquals(1, factory(OrcaInboxWidgetService::class.java, id).count)

        root.findViewById<View>(R.id.inbox_compose).performClick()
        assertEquals("__compose__", shadowOf(app).nextStartedActivity.getStringExtra("quick_action"))

        // Refresh runs a fetch in the background; unconfigured, it leaves its error in the caption.
        root.findViewById<View>(R.id.inbox_refresh).performClick()
        awaitTrue("the refresh") {
            text(launcher.getViewFor(id), R.id.inbox_caption).startsWith("Open Orca once to connect the widget")
        }
        // The empty text tells the user to open the app when no account is connected.
        assertEquals("Open Orca to connect your mail", text(launcher.getViewFor(id), R.id.inbox_empty))
    }

    @Test
    fun agendaWidgetListsTodayAndTomorrowWithJoin() {
        val zone = TimeZone.getDefault()
        val now = System.currentTimeMillis()
        // Gives local midnight in epoch ms: shift by the zone offset, floor to whole days, then
        // shift back. For example, with offset +2 h and now = 10 days + 1 h, the sum is 10 days +
        // 3 h, which floors to 10 days; minus 2 h gives local 00:00 on day 10.
        val todayStart = Math.floorDiv(now + zone.getOffset(now), day) * day - zone.getOffset(now)
        // Tomorrow at 10:00 local time.
        val tomorrow10 = todayStart + day + 10 * 3_600_000L
        val agenda =
            """{"owner_email":"ann@a.com","agenda":[
                 {"id":"e1","subject":"Offsite","start":"${iso(todayStart)}","end":"${iso(todayStart + day)}","all_day":true},
                 {"id":"e2","subject":"Review","start":"${iso(tomorrow10)}","end":"${iso(tomorrow10 + 1_800_000)}",
                  "location":"Room 4","is_online":true,"join_url":"https://meet.example/r","response":"tentativelyAccepted"}]}"""
        cacheSnapshot(agenda)
        val id = launcher.createWidget(OrcaAgendaWidget::class.java, R.layout.widget_agenda)
        awaitTrue("the placement's refresh") { text(launcher.getViewFor(id), R.id.agenda_caption).startsWith("Open Orca once") }
        assertEquals(OrcaMailSnapshot.headerDate(now), text(launcher.getViewFor(id), R.id.agenda_date))

        val rows = factory(OrcaAgendaWidgetService::class.java, id)
        // Each row is a section header, an event or an empty-state row. This takes the text of
        // whichever of those three views the row has first.
        val shown = (0 until rows.count).map { i ->
            val v = row(rows, i)
            listOf(R.id.section_title, R.id.ev_subject, R.id.empty_text)
                .mapNotNull { v.findViewById<TextView>(it)?.text?.toString() }.first()
        }
        assertEquals(listOf("Today", "Offsite", "Tomorrow", "Review"), shown)
        val review = row(rows, 3)
        // The location and the response label are joined with " · ", with tentativelyAccepted
        // shown as Tentative.
        assertEquals("Room 4 · Tentative", text(review, R.id.ev_meta))
        // The Join button's fill-in makes the link activity open join_url with ACTION_VIEW.
        val join = startedBy(fillIn(rows.getViewAt(3), R.id.ev_join))
        assertEquals(Intent.ACTION_VIEW, join.action)
        assertEquals("https://meet.example/r", join.dataString)
        assertEquals("__event__:e2", startedBy(fillIn(rows.getViewAt(3), R.id.ev_root)).getStringExtra("quick_action"))
        // Row 1 is the all-day Offsite event, which has no join_url.
        assertEquals(View.GONE, row(rows, 1).findViewById<View>(R.id.ev_join).visibility)

        launcher.getViewFor(id).findViewById<View>(R.id.agenda_title_block).performClick()
        // The title block opens the app with an empty event id after the prefix.
        assertEquals("__event__:", shadowOf(app).nextStartedActivity.getStringExtra("quick_action"))
        // The error is cleared first, so only the refresh's own fetch can show it again.
        cacheSnapshot(agenda)
        launcher.getViewFor(id).findViewById<View>(R.id.agenda_refresh).performClick()
        awaitTrue("the refresh") {
            text(launcher.getViewFor(id), R.id.agenda_caption).startsWith("Open Orca once to connect the widget")
        }
    }

    @Test
    fun presenceWidgetShowsSnapshotFromTheFrontEnd() {
        val bridge = launchApp().get().bridge()
        // hasWidgetPlaced turns true as soon as createWidget has placed a presence widget.
        assertTrue(!bridge.hasWidgetPlaced())
        val id = launcher.createWidget(OrcaWidget::class.java, R.layout.widget_layout)
        assertTrue(bridge.hasWidgetPlaced())
        assertEquals(View.VISIBLE, launcher.getViewFor(id).findViewById<View>(R.id.empty_state).visibility)

        val now = System.currentTimeMillis()
        // No idle or wait follows, so the widget is redrawn before setPresenceSnapshot returns on
        // this thread.
        bridge.setPresenceSnapshot(
            """{"decisions":2,"drafts":1,"followups":0,"scheduling":4,"updated_at":"${iso(now - 18 * 60_000)}",
               "next_meeting":{"title":"Design review","start":"${iso(now + 25 * 60_000 + 30_000)}","brief_ready":true}}""",
        )
        val root = launcher.getViewFor(id)
        assertEquals(View.GONE, root.findViewById<View>(R.id.empty_state).visibility)
        assertEquals(listOf("2", "1", "0", "4"),
            listOf(R.id.count_decisions, R.id.count_drafts, R.id.count_followups, R.id.count_scheduling).map { text(root, it) })
        assertEquals("Next: Design review", text(root, R.id.meeting_title))
        assertEquals("in 25 min", text(root, R.id.meeting_countdown))
        assertEquals("Brief ready", text(root, R.id.meeting_brief))
        // updated_at was 18 minutes before now.
        assertEquals("Updated 18 min ago", text(root, R.id.age_caption))
        root.findViewById<View>(R.id.cell_drafts).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun pinningFollowsTheLauncher() {
        val bridge = launchApp().get().bridge()
        // The shadow's flag is what isRequestPinAppWidgetSupported reports. Both canPinWidget and
        // requestPinWidget follow it.
        launcher.setRequestPinAppWidgetSupported(false)
        assertTrue(!bridge.canPinWidget() && !bridge.requestPinWidget())
        launcher.setRequestPinAppWidgetSupported(true)
        assertTrue(bridge.canPinWidget() && bridge.requestPinWidget())
    }

    @Test
    fun tileShowsOpenCountAndOpensTheApp() {
        // decisions 2 plus drafts 1 gives the "3 open" subtitle. Keys that are missing count for
        // nothing.
        app.getSharedPreferences("orca_config", Context.MODE_PRIVATE).edit()
            .putString("presence_snapshot", """{"decisions":2,"drafts":1}""").commit()
        // The service is created but not bound; onStartListening is called directly, as the system
        // calls it when the tile is shown.
        val controller = Robolectric.buildService(OrcaQuickSettingsTile::class.java).create()
        val tile = controller.get()
        tile.onStartListening()
        assertEquals("Orca", tile.qsTile.label)
        assertEquals("3 open", tile.qsTile.subtitle)
        // The system's part of a tap: it starts the PendingIntent the tile hands it.
        var started: PendingIntent? = null
        // The proxy stands in for the system's tile service. For startActivity it records the
        // PendingIntent passed as the second argument, and it returns null for every call.
        val qs = Class.forName("android.service.quicksettings.IQSService")
        val service = Proxy.newProxyInstance(qs.classLoader, arrayOf(qs)) { _, m, args ->
            if (m.name == "startActivity") started = args[1] as PendingIntent
            null
        }
        // The private mService field is set so that the tile's calls to the system service reach
        // the proxy.
        TileService::class.java.getDeclaredField("mService").apply { isAccessible = true }.set(tile, service)
        tile.onClick()
        // savedIntent is the intent the PendingIntent wraps.
        assertEquals(MainActivity::class.java.name, shadowOf(started).savedIntent.component!!.className)

        app.getSharedPreferences("orca_config", Context.MODE_PRIVATE).edit().remove("presence_snapshot").commit()
        tile.onStartListening()
        // With no snapshot stored, the subtitle falls back to All clear.
        assertEquals("All clear", tile.qsTile.subtitle)
    }
}

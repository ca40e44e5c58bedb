/*
 * Exercises OrcaGraph's calendar text, mail search, send-or-draft replies and access-token
 * handling against a local GraphServer stub under Robolectric. Before each test, signIn pins the
 * time zone, clears OrcaGraph's cached token by reflection, starts a stub that accepts refresh-1
 * and hands that refresh token to the app through the bridge. Tests then seed graph.events or
 * graph.folders and compare the app's reply strings or JSON with what they seeded. stop closes the
 * stub and puts back the zone captured at construction.
 */
package com.beldator.mobile

import android.app.Application
import android.content.Context
import graph.GraphServer
import java.util.Calendar
import java.util.TimeZone
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GraphTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Captured before signIn overrides the default zone, so stop can restore it for other tests
     * running in the same process.
     */
    private val zone = TimeZone.getDefault()
    private lateinit var graph: GraphServer
    /**
     * Compared verbatim with the app's reply whenever no refresh token is stored, so any change to
     * that wording in the app has to be copied here.
     */
    private val notConnected = "Your Microsoft account isn't connected — open the Orca app to sign in."

    @Before
    fun signIn() {
        // Fixes the zone so that at() and the app's hour formatting read the same default, which
        // the expected "09:30" and "22:00" depend on.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        for (f in listOf("accessToken", "expiresAt")) {
            // OrcaGraph's token cache outlives a single test; a null accessToken and an expiresAt
            // of 0 force a fresh mint, which tokenIsMintedOnceAndItsRotationKept relies on when it
            // counts minted tokens.
            OrcaGraph::class.java.getDeclaredField(f).apply { isAccessible = true }.set(OrcaGraph, if (f == "expiresAt") 0L else null)
        }
        // The stub is built around refresh-1, the same value stored next; another refresh token
        // gets no access token, as calendarFailures shows with "revoked".
        graph = GraphServer("refresh-1")
        // The bridge belongs to the launched activity, so the app has to be launched before the
        // config can be stored.
        launchApp().get().bridge().setGraphConfig("refresh-1", "client-id", "tenant-id", "")
    }

    @After
    fun stop() {
        graph.close()
        TimeZone.setDefault(zone)
    }

    /** [hour]:[minute] on the day [dayOffset] days from today, in the device's zone. */
    private fun at(dayOffset: Int, hour: Int, minute: Int = 0): Long = Calendar.getInstance().apply {
        // The day offset is added before the time fields are set, so at(1, 0) is the coming
        // midnight, the end of an all-day event that starts today.
        add(Calendar.DAY_OF_YEAR, dayOffset)
        set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    @Test
    fun calendarIsSpokenDayByDay() {
        // Runs from midnight to the next midnight with isAllDay set; the expected text shows it as
        // "All day:" instead of a time and lists it first.
        graph.events += GraphServer.Event("Offsite", at(0, 0), at(1, 0), "HQ", isAllDay = true)
        graph.events += GraphServer.Event("Standup", at(0, 9, 30), at(0, 9, 45), "Room 1")
        // Has no location, so its expected line carries no parentheses.
        graph.events += GraphServer.Event("Late review", at(0, 22), at(0, 23))
        graph.events += GraphServer.Event("Dentist", at(1, 8), at(1, 9))
        // Events are joined by newlines in start order; day 1 holds only the Dentist, and an empty
        // day 2 gets the "that day" wording while an empty today gets "today".
        assertEquals("All day: Offsite (HQ)\n09:30 — Standup (Room 1)\n22:00 — Late review", OrcaGraph.getCalendar(app, 0))
        assertEquals("08:00 — Dentist", OrcaGraph.getCalendar(app, 1))
        assertEquals("Nothing in your calendar that day.", OrcaGraph.getCalendar(app, 2))
        graph.events.clear()
        assertEquals("Nothing in your calendar today.", OrcaGraph.getCalendar(app, 0))
    }

    @Test
    fun calendarFailures() {
        // A refresh token the stub does not accept makes the refresh fail; that is reported as
        // unreachable, not as not connected.
        app.getSharedPreferences("orca_config", Context.MODE_PRIVATE).edit().putString("ms_refresh_token", "revoked").commit()
        assertEquals("I couldn't reach your calendar just then.", OrcaGraph.getCalendar(app, 0))
        // Only with the key removed does the not-connected reply come back, and search gives the
        // same reply even for an empty query.
        app.getSharedPreferences("orca_config", Context.MODE_PRIVATE).edit().remove("ms_refresh_token").commit()
        assertEquals(notConnected, OrcaGraph.getCalendar(app, 0))
        assertEquals(notConnected, OrcaGraph.searchEmail(app, ""))
    }

    @Test
    fun emailSearch() {
        val now = System.currentTimeMillis()
        // Note i is i minutes old, so Note 1 is the newest of the six inbox messages.
        for (i in 1..6) graph.receive("inbox", "p$i@x.com", "Note $i", "Body of note $i", now - i * 60_000L)
        graph.receive("archive", "cfo@x.com", "Q3 numbers", "The budget is approved.", now - 86_400_000L)

        // A blank query lists the latest five, newest first, with fromAddress but no body; Note 6
        // falls outside the five and the archived message is not listed.
        val latest = JSONArray(OrcaGraph.searchEmail(app, " "))
        assertEquals((1..5).map { "Note $it" }, (0 until latest.length()).map { latest.getJSONObject(it).getString("subject") })
        assertFalse(latest.getJSONObject(0).has("body"))
        assertEquals("p1@x.com", latest.getJSONObject(0).getString("fromAddress"))

        // A real query finds the archived message too, and its match carries the body.
        val found = JSONArray(OrcaGraph.searchEmail(app, "budget"))
        assertEquals(1, found.length())
        assertEquals("The budget is approved.", found.getJSONObject(0).getString("body"))
        assertEquals("I couldn't find an email matching \"zebra\".", OrcaGraph.searchEmail(app, "zebra"))
        // With no folders at all, an empty query gets the empty-inbox reply.
        graph.folders.clear()
        assertEquals("Your inbox looks empty.", OrcaGraph.searchEmail(app, ""))
    }

    @Test
    fun emailIsSentOrDrafted() {
        // true sends; the stub files the message under sentitems with subject, body.content and
        // toRecipients fields.
        assertEquals("Sent to bo@x.com.", OrcaGraph.emailAction(app, "bo@x.com", "Lunch", "Friday at one?", true))
        val sent = graph.folders.getValue("sentitems").single()
        assertEquals("Lunch", sent.getString("subject"))
        assertEquals("Friday at one?", sent.getJSONObject("body").getString("content"))
        assertEquals("bo@x.com", sent.getJSONArray("toRecipients").getJSONObject(0).getJSONObject("emailAddress").getString("address"))

        // false saves a draft; with a blank subject the expected subject is the first six words of
        // the body.
        assertTrue(OrcaGraph.emailAction(app, "bo@x.com", " ", "can you send the report by friday please", false)
            .startsWith("I've saved a draft to bo@x.com"))
        assertEquals("can you send the report by", graph.folders.getValue("drafts").single().getString("subject"))
        // A blank recipient is asked about before anything is sent.
        assertEquals("Who should I email?", OrcaGraph.emailAction(app, " ", "Hi", "x", true))
    }

    @Test
    fun tokenIsMintedOnceAndItsRotationKept() {
        OrcaGraph.getCalendar(app, 0)
        OrcaGraph.searchEmail(app, "")
        OrcaGraph.emailAction(app, "bo@x.com", "Hi", "x", false)
        // Three calls across calendar, search and draft mint one access token, so the cached token
        // is reused between features.
        assertEquals(listOf("access-1"), graph.minted)
        // The stub rotates the refresh token when it mints, and the app stores refresh-2 in place
        // of refresh-1.
        assertEquals("refresh-2", app.getSharedPreferences("orca_config", Context.MODE_PRIVATE).getString("ms_refresh_token", null))
        // Another account signs in: its refresh token is used, not the first account's cached token.
        launchApp().get().bridge().setGraphConfig("refresh-of-another-account", "client-id", "tenant-id", "")
        // A failure here, rather than calendar text, shows the new config dropped access-1 instead
        // of reusing it.
        assertEquals("I couldn't reach your calendar just then.", OrcaGraph.getCalendar(app, 0))
    }
}

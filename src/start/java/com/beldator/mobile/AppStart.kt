// The README's start: Robolectric plays Android and the launcher. MainActivity starts from the
// launcher intent, the keystore plug-in answers getDataKey, one Inbox, one Agenda and one presence widget are placed, and what the app
// shows is printed.
package com.beldator.mobile

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import app.tauri.plugin.Invoke
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        val web = shadowOf(content.getChildAt(0) as WebView)
        println("WebView loaded: ${web.lastLoadedUrl}")
        for (name in listOf("OrcaBridge", "ipc")) {
            println("JavaScript interface $name: ${web.getJavascriptInterface(name)?.javaClass?.name}")
        }

        // The Tauri runtime's part for the keystore plug-in: load it, then run the front-end's command.
        val plugin = OrcaKeystorePlugin(activity)
        plugin.getDataKey(Invoke({ println("getDataKey resolved: $it") }, { println("getDataKey rejected: $it") }))

        val context = RuntimeEnvironment.getApplication()
        val launcherWidgets = shadowOf(AppWidgetManager.getInstance(context))
        val placed = listOf(
            "Inbox" to launcherWidgets.createWidget(OrcaInboxWidget::class.java, R.layout.widget_inbox),
            "Agenda" to launcherWidgets.createWidget(OrcaAgendaWidget::class.java, R.layout.widget_agenda),
            "Presence" to launcherWidgets.createWidget(OrcaWidget::class.java, R.layout.widget_layout),
        )
        // Let the first refresh the widgets asked for finish and redraw them.
        Thread.sleep(1_000)
        shadowOf(Looper.getMainLooper()).idle()
        for ((name, id) in placed) {
            println("$name widget:")
            printTexts(launcherWidgets.getViewFor(id))
        }
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) {
            val id = if (view.id != View.NO_ID) view.resources.getResourceEntryName(view.id) else "label"
            println("  $id: ${view.text}")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}

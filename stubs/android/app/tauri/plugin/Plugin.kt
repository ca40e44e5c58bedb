// Stand-in for the Tauri runtime's plug-in base class.
package app.tauri.plugin

import android.app.Activity

abstract class Plugin(private val activity: Activity)

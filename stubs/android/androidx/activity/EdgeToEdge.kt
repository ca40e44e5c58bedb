// Stand-in for androidx.activity's enableEdgeToEdge (its AAR chain can't be put on a class path
// here): the window draws behind the system bars.
package androidx.activity

import android.app.Activity
import androidx.core.view.WindowCompat

fun Activity.enableEdgeToEdge() {
    WindowCompat.setDecorFitsSystemWindows(window, false)
}

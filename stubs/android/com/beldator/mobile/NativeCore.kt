// Stand-in for the Rust core's receiving end: stubs/native/orca_mobile_lib.c hands every ipc
// message here, where a run or a test can see it.
package com.beldator.mobile

import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

object NativeCore {
    /** (url, message) pairs in the order the core received them. */
    val received = CopyOnWriteArrayList<Pair<String, String>>()

    @JvmStatic
    fun receive(url: String, message: String) {
        received += url to message
        Log.i("orca_mobile_lib", "ipc from $url: $message")
    }
}

// Stand-in for androidx.work's workers (its AAR chain can't be put on a class path here).
package androidx.work

import android.content.Context

class WorkerParameters(val uniqueName: String)

abstract class ListenableWorker(context: Context, val params: WorkerParameters) {
    val applicationContext: Context = context.applicationContext

    abstract class Result private constructor() {
        private object Success : Result()

        companion object {
            @JvmStatic
            fun success(): Result = Success
        }
    }
}

abstract class Worker(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {
    abstract fun doWork(): Result
}

// Stand-in for androidx.work's WorkManager (its AAR chain and start-up provider can't be had
// here): unique work by name, each Worker really built and run off the main thread, a one-off
// request once and a periodic one every interval.
package androidx.work

import android.content.Context
import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class WorkManager private constructor(private val context: Context) {

    private val unique = HashMap<String, ScheduledFuture<*>>()

    @Synchronized
    fun enqueueUniqueWork(name: String, policy: ExistingWorkPolicy, request: OneTimeWorkRequest) {
        val pending = unique[name]
        if (pending != null && !pending.isDone) {
            if (policy == ExistingWorkPolicy.KEEP) return
            pending.cancel(false)
        }
        unique[name] = executor.schedule({ run(name, request) }, 0, TimeUnit.MILLISECONDS)
    }

    @Synchronized
    fun enqueueUniquePeriodicWork(
        name: String,
        policy: ExistingPeriodicWorkPolicy,
        request: PeriodicWorkRequest,
    ) {
        val existing = unique[name]
        if (existing != null && !existing.isDone) {
            if (policy == ExistingPeriodicWorkPolicy.KEEP) return
            existing.cancel(false)
        }
        // Constraints such as a required network are not checked before a run, unlike WorkManager.
        // UPDATE here cancels the schedule and starts a new interval, whereas WorkManager updates
        // the existing work in place.
        unique[name] = executor.scheduleAtFixedRate(
            { run(name, request) }, request.intervalMs, request.intervalMs, TimeUnit.MILLISECONDS,
        )
    }

    @Synchronized
    fun cancelUniqueWork(name: String) {
        unique.remove(name)?.cancel(false)
    }

    private fun run(name: String, request: WorkRequest) {
        try {
            val worker = request.workerClass
                .getConstructor(Context::class.java, WorkerParameters::class.java)
                .newInstance(context, WorkerParameters(name))
            (worker as Worker).doWork()
        } catch (t: Throwable) {
            Log.w("WorkManager", "$name failed", t)
        }
    }

    companion object {
        private val executor = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "work-manager").apply { isDaemon = true }
        }
        private var instance: WorkManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): WorkManager {
            val app = context.applicationContext
            return instance?.takeIf { it.context === app } ?: WorkManager(app).also { instance = it }
        }
    }
}

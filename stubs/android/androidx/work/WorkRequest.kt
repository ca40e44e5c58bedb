// Stand-in for androidx.work's requests and policies (its AAR chain can't be put on a class path
// here).
package androidx.work

import java.util.concurrent.TimeUnit

enum class NetworkType { NOT_REQUIRED, CONNECTED }

enum class ExistingWorkPolicy { REPLACE, KEEP }

enum class ExistingPeriodicWorkPolicy { KEEP, UPDATE }

class Constraints(val requiredNetworkType: NetworkType) {
    class Builder {
        private var network = NetworkType.NOT_REQUIRED

        fun setRequiredNetworkType(type: NetworkType) = apply { network = type }

        fun build() = Constraints(network)
    }
}

open class WorkRequest(val workerClass: Class<out ListenableWorker>, val constraints: Constraints)

class OneTimeWorkRequest(workerClass: Class<out ListenableWorker>) :
    WorkRequest(workerClass, Constraints.Builder().build()) {
    class Builder(private val workerClass: Class<out ListenableWorker>) {
        fun build() = OneTimeWorkRequest(workerClass)
    }
}

class PeriodicWorkRequest(
    workerClass: Class<out ListenableWorker>,
    val intervalMs: Long,
    constraints: Constraints,
) : WorkRequest(workerClass, constraints) {
    class Builder(
        private val workerClass: Class<out ListenableWorker>,
        interval: Long,
        unit: TimeUnit,
    ) {
        /**
         * Any interval is kept as given, whereas WorkManager raises a periodic interval below 15
         * minutes to 15 minutes.
         */
        private val intervalMs = unit.toMillis(interval)
        private var constraints = Constraints.Builder().build()

        fun setConstraints(c: Constraints) = apply { constraints = c }

        fun build() = PeriodicWorkRequest(workerClass, intervalMs, constraints)
    }
}

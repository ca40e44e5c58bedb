package com.beldator.mobile

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Periodic background refresh for the home-screen widgets: one fetch, then a redraw of every
 * placed widget.
 *
 * Self-stopping: when no widget is placed, it cancels its schedule instead of fetching.
 */
class OrcaMailRefreshWorker(context: Context, params: WorkerParameters) :
    Worker(context, params) {

    override fun doWork(): Result {
        val ctx = applicationContext
        if (!OrcaMailData.hasAnyWidget(ctx)) {
            OrcaMailData.cancelSchedule(ctx)
            return Result.success()
        }
        OrcaMailData.fetchNow(ctx)
        OrcaMailData.redrawAll(ctx)
        return Result.success()
    }
}

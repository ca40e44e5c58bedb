package com.beldator.mobile

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Periodic catch-up: starts the push service when it is enabled but not running, then
 * re-registers and catches up on mail the realtime socket may have missed.
 */
class OrcaMailPushWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val ctx = applicationContext
        val config = OrcaMailPushService.config(ctx) ?: return Result.success()
        if (OrcaMailPushService.isEnabled(ctx) && !OrcaMailPushService.running) {
            OrcaMailPushService.start(ctx)
        }
        try {
            OrcaMailPushService.register(ctx, config)
            OrcaMailPushService.catchUp(ctx, config)
        } catch (e: Exception) {
            Log.w("OrcaMailPush", "Worker catch-up failed: ${e.message}")
        }
        return Result.success()
    }
}

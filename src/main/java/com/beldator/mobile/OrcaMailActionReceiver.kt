/*
 * Handles notification action broadcasts for mail pushes. It maps the intent action to a verb,
 * rebuilds the push item from its JSON extra, and builds a JSON request body from any inline reply
 * and stored preferences. It then shows a progress status and posts the body to a mail-action
 * endpoint on a background thread. goAsync keeps the broadcast alive until that thread shows the
 * done or failed status.
 */
package com.beldator.mobile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.RemoteInput
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class OrcaMailActionReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // Unknown actions and missing or unparsable push JSON end silently, with no status shown.
    val verb = MailActionRouting.verbFor(intent.action) ?: return
    val pushJson = intent.getStringExtra("push_json") ?: return
    val item = try {
      MailPushItem.from(JSONObject(pushJson))
    } catch (_: Exception) { null } ?: return
    val reply = RemoteInput.getResultsFromIntent(intent)
      ?.getCharSequence("reply_text")
    val cfg = OrcaMailPushService.config(context)
    val prefs = context.getSharedPreferences("orca_config", Context.MODE_PRIVATE)
    val body = MailActionRouting.requestBody(
      intent.action,
      cfg?.channelId.orEmpty(),
      item,
      reply,
      prefs.getBoolean("mail_track_opens", true),
      MailActionRouting.slotFor(prefs.getString("mail_account_slots", null), item.mailbox),
    )
    // Without a config or a request body the action cannot be sent.
    if (cfg == null || body == null) {
      OrcaMailNotifier.showStatus(context, item, MailActionRouting.failedText(verb),
        forceOnKeyguard = true)
      return
    }
    OrcaMailNotifier.showStatus(context, item, MailActionRouting.progressText(verb),
      ongoing = true)
    // Without goAsync the receiver could be considered finished as soon as onReceive returns,
    // while the request is still running.
    val pending = goAsync()
    Thread {
      val ok = try {
        val req = Request.Builder()
          .url("${cfg.url}/functions/v1/mail-action")
          .header("apikey", cfg.anonKey)
          .post(body.toRequestBody("application/json".toMediaType()))
          .build()
        http.newCall(req).execute().use { resp ->
          if (!resp.isSuccessful) Log.w(TAG, "$verb failed: HTTP ${resp.code}")
          resp.isSuccessful
        }
      } catch (e: Exception) {
        // Only the exception class name is logged, not its message.
        Log.w(TAG, "$verb failed: ${e.javaClass.simpleName}")
        false
      }
      // finish sits in a finally so the broadcast is released even if showing the status throws.
      try {
        if (ok) {
          OrcaMailNotifier.showStatus(context, item, MailActionRouting.doneText(verb))
        } else {
          OrcaMailNotifier.showStatus(context, item, MailActionRouting.failedText(verb),
            forceOnKeyguard = true)
        }
      } finally { pending.finish() }
    }.start()
  }

  companion object {
    private const val TAG = "OrcaMailAction"
    /**
     * One client is built on first use and shared by every broadcast; the 28-second call timeout
     * caps the whole request.
     */
    private val http by lazy {
      OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .callTimeout(28, TimeUnit.SECONDS)
        .build()
    }
  }
}

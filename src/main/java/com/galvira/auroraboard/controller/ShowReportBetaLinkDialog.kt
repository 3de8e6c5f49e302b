/*
 * Builds an alert dialog around a bare text field. The report button reads the trimmed text, sends
 * it with the link on a new thread, and posts the outcome toast back to the main looper.
 */
package com.galvira.auroraboard.controller

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.BetaLink
import com.galvira.auroraboard.service.AllServices

/**
 * Asks for a message and reports a beta video (its link) to the server; for the beta videos
 * screen. A toast tells whether the report was sent.
 */
fun showReportBetaLinkDialog(context: Context, betaLink: BetaLink) {
    val messageInput = EditText(context)
    messageInput.setHint(R.string.report_message_hint)
    AlertDialog.Builder(context)
        .setTitle(R.string.Report_Beta_Video)
        .setMessage(R.string.report_beta_link_prompt)
        .setView(messageInput)
        .setNegativeButton(R.string.Cancel, null)
        .setPositiveButton(R.string.Report_Beta_Video) { _, _ ->
            val message = messageInput.text.toString().trim()
            // The click handler runs on the main thread, so the report call gets its own thread
            // and the dialog does not block.
            Thread {
                // Any exception is logged and counts as not sent. A message that is empty after
                // trimming is still sent.
                val sent = try {
                    AllServices.reportBetaLink(betaLink.link, message)
                    true
                } catch (exception: Exception) {
                    Log.d("<AuroraBoard>", "<showReportBetaLinkDialog> Could not send the report: $exception")
                    false
                }
                // The toast is shown from the main looper, because the bare worker thread has
                // none.
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(context, if (sent) R.string.report_sent else R.string.report_not_sent, Toast.LENGTH_SHORT).show()
                }
            }.start()
        }
        .show()
}

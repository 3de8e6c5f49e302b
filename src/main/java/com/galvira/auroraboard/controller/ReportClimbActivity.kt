/*
 * Confirms and sends a report about a climb with the user's message; perform returns whether the
 * send succeeded.
 */
package com.galvira.auroraboard.controller

import android.content.Intent
import android.widget.Toast
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.ClimbType
import com.galvira.auroraboard.service.AllServices

/**
 * Sends a report about a climb, with a message, to the server.
 */
class ReportClimbActivity : ConfirmClimbActivity() {

    companion object {
        fun startIntent(climbUUID: String, type: ClimbType): Intent =
            startIntent(ReportClimbActivity::class.java, climbUUID, type)
    }

    override fun titleRes(type: ClimbType): Int = R.string.Report_Climb

    override val messageRes: Int = R.string.report_climb_prompt

    /**
     * Makes the confirm screen ask for the message that is passed to perform.
     */
    override val asksForMessage = true

    /**
     * Any exception from reportClimb yields false and no toast; runOnUiThread lets the toast show
     * whichever thread perform runs on.
     */
    override fun perform(climbUUID: String, message: String): Boolean = try {
        AllServices.reportClimb(climbUUID, message)
        runOnUiThread { Toast.makeText(this, R.string.report_sent, Toast.LENGTH_SHORT).show() }
        true
    } catch (exception: Exception) {
        false
    }
}

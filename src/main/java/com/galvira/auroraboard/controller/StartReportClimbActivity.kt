package com.galvira.auroraboard.controller

import android.content.Context
import com.galvira.auroraboard.model.ClimbType

/**
 * Opens the screen that reports a climb to the server.
 */
fun startReportClimbActivity(context: Context?, climbUUID: String, type: ClimbType) {
    context?.startActivity(ReportClimbActivity.startIntent(climbUUID, type))
}

// TEMP-STUB(issue 13)
package com.galvira.auroraboard.controller

import android.content.Context
import com.galvira.auroraboard.model.ClimbType

fun startReportClimbActivity(context: Context?, climbUUID: String, type: ClimbType): Unit = TODO()

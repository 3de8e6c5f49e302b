package com.galvira.auroraboard.controller

import android.content.Context
import android.content.Intent
import com.galvira.auroraboard.model.ClimbType

/**
 * The screen that publishes a draft climb; it returns the climb's uuid in the extra "climbUUID".
 */
fun intentForPublishClimbActivity(context: Context?, climbUUID: String, type: ClimbType): Intent =
    PublishClimbActivity.startIntent(climbUUID, type)

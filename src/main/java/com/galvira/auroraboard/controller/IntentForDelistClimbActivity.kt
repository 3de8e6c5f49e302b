package com.galvira.auroraboard.controller

import android.content.Context
import android.content.Intent
import com.galvira.auroraboard.model.ClimbType

/**
 * The screen that removes (delists) a climb; it returns the climb's uuid in the extra "climbUUID".
 */
fun intentForDelistClimbActivity(context: Context?, climbUUID: String, type: ClimbType): Intent =
    DelistClimbActivity.startIntent(climbUUID, type)

// TEMP-STUB(issue 13)
package com.galvira.auroraboard.controller

import android.content.Context
import android.content.Intent
import com.galvira.auroraboard.model.ClimbType

fun intentForDelistClimbActivity(context: Context?, climbUUID: String, type: ClimbType): Intent = TODO()

/*
 * Delist confirmation: supplies the route or boulder title and the confirm text, and its perform
 * ignores the message and returns the answer of AllServices.delistClimb, which the base class
 * turns into a result or an alert.
 */
package com.galvira.auroraboard.controller

import android.content.Intent
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.ClimbType
import com.galvira.auroraboard.service.AllServices

/**
 * Removes a climb from the lists (delists it on the server, then locally).
 */
class DelistClimbActivity : ConfirmClimbActivity() {

    companion object {
        fun startIntent(climbUUID: String, type: ClimbType): Intent =
            startIntent(DelistClimbActivity::class.java, climbUUID, type)
    }

    override fun titleRes(type: ClimbType): Int =
        if (type == ClimbType.Route) R.string.Delete_Route else R.string.Delete_Boulder

    override val messageRes: Int = R.string.confirm_delist_climb

    override fun perform(climbUUID: String, message: String): Boolean = AllServices.delistClimb(climbUUID)
}

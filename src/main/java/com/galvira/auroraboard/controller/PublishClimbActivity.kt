/*
 * Confirms and publishes a draft climb: perform rereads the stored climb and saves it again with
 * every field as it was, except that it is no longer a draft.
 */
package com.galvira.auroraboard.controller

import android.content.Intent
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.ClimbDetails
import com.galvira.auroraboard.model.ClimbType
import com.galvira.auroraboard.service.AllServices

/**
 * Publishes a draft climb: saves it again, as it is, no longer a draft.
 */
class PublishClimbActivity : ConfirmClimbActivity() {

    companion object {
        fun startIntent(climbUUID: String, type: ClimbType): Intent =
            startIntent(PublishClimbActivity::class.java, climbUUID, type)
    }

    override fun titleRes(type: ClimbType): Int =
        if (type == ClimbType.Route) R.string.Publish_Route else R.string.Publish_Boulder

    override val messageRes: Int = R.string.confirm_publish_climb

    /**
     * Returns false when the climb cannot be read or when saveClimb returns null, so the caller
     * sees either failure the same way.
     */
    override fun perform(climbUUID: String, message: String): Boolean {
        val climb = AllServices.readClimb(climbUUID) ?: return false
        val details = ClimbDetails(climb.uuid, climb.layoutId, climb.name, climb.description, climb.hsm,
            climb.edgeLeft, climb.edgeRight, climb.edgeBottom, climb.edgeTop, climb.framesCount,
            climb.framesPace, climb.placements.toList(), false)
        return AllServices.saveClimb(details) != null
    }
}

package com.galvira.auroraboard.bizop

import com.galvira.auroraboard.failure.ValidationException
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.model.WallDetails
import com.galvira.auroraboard.model.createWallFromWallDetails
import com.galvira.auroraboard.service.AllServices

/**
 * Builds a new wall (null wallUUID) or rebuilds the wall with that uuid from the wizard's details
 * and stores it unsynced, so the next sync pushes it.
 */
class BuildWall {
    /**
     * Throws ValidationException with every issue of the details before anything is stored.
     */
    fun execute(wallUUID: String?, wallDetails: WallDetails) {
        val validationIssues = AllServices.validateWallDetails(wallDetails)
        if (validationIssues.isNotEmpty()) {
            throw ValidationException(validationIssues)
        }
        val wall = if (wallUUID == null) createWallFromWallDetails(wallDetails) else Wall(
            uuid = wallUUID,
            userId = wallDetails.userId,
            name = wallDetails.name,
            productId = wallDetails.productId,
            isAdjustable = wallDetails.isAdjustable,
            angle = wallDetails.angle,
            layoutId = wallDetails.layoutId,
            productSizeId = wallDetails.productSizeId,
            hsm = wallDetails.hsm,
            serialNumber = wallDetails.serialNumber,
            createdAt = null,
            rejectionReasonCode = null,
            holdSetIds = wallDetails.holdSetIds
        )
        AllServices.saveWall(wall)
    }
}

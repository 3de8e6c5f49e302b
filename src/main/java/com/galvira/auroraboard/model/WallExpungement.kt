package com.galvira.auroraboard.model

/**
 * A row of wall_expungements. createdAt stays null until the server has accepted it.
 */
class WallExpungement(val wallUUID: String, val createdAt: String?, val rejectionReasonCode: Int?)

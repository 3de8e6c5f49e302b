package com.galvira.auroraboard.model

/**
 * The server's refusal of a pushed wall expungement.
 */
class WallExpungementRejection(val wallUUID: String, val rejectionReasonCode: Int)

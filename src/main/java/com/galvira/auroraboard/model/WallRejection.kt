package com.galvira.auroraboard.model

/**
 * The server's refusal of a pushed wall; the code is stored in walls.rejection_reason_code.
 */
class WallRejection(val wallUUID: String, val rejectionReasonCode: Int)

package com.galvira.auroraboard.model

/**
 * The server's refusal of an ascent; the code is stored in ascents.rejection_reason_code.
 */
class AscentRejection(val ascentUUID: String, val rejectionReasonCode: Int)

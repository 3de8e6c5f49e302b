package com.galvira.auroraboard.model

/**
 * The same fields as Wall, minus uuid, createdAt and rejectionReasonCode.
 */
class WallDetails(
    val userId: Int,
    val name: String,
    val productId: Int,
    val isAdjustable: Boolean,
    val angle: Int,
    val layoutId: Int,
    val productSizeId: Int,
    val hsm: Int,
    val serialNumber: String?,
    val holdSetIds: Set<Int>
)

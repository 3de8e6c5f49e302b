/*
 * Carries a wall's editable fields without uuid, createdAt or rejectionReasonCode.
 * createWallDetailsFromWall copies them out of a Wall, and createWallFromWallDetails turns them
 * back into a new Wall with a fresh uuid.
 */
package com.galvira.auroraboard.model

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

fun createWallDetailsFromWall(wall: Wall): WallDetails = WallDetails(
    userId = wall.userId,
    name = wall.name,
    productId = wall.productId,
    isAdjustable = wall.isAdjustable,
    angle = wall.angle,
    layoutId = wall.layoutId,
    productSizeId = wall.productSizeId,
    hsm = wall.hsm,
    serialNumber = wall.serialNumber,
    holdSetIds = wall.holdSetIds
)

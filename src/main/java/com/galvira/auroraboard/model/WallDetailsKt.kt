package com.galvira.auroraboard.model

/**
 * holdSetIds is passed as the same set reference, not a new set.
 */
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

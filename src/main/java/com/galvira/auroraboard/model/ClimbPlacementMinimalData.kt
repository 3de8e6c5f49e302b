package com.galvira.auroraboard.model

/**
 * What drawing a placement and lighting it need: the hole position in board units, the LED
 * position for the wall's product size (null without an LED there) and the role's colours.
 */
class ClimbPlacementMinimalData(
    val placementId: Int,
    val roleId: Int,
    val x: Int,
    val y: Int,
    val position: Int?,
    val ledColor: String,
    val screenColor: String
)

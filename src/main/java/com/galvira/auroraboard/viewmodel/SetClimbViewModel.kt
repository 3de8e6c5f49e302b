package com.galvira.auroraboard.viewmodel

import com.galvira.auroraboard.model.ClimbPlacement
import com.galvira.auroraboard.model.ClimbType
import com.galvira.auroraboard.model.Wall

/**
 * The climb the hold editor sets: a null climbUUID is a new climb. The min/max bound the number of
 * placements in one frame.
 */
class SetClimbViewModel(
    val climbUUID: String?,
    val climbType: ClimbType,
    val name: String,
    val description: String,
    val climbPlacements: ArrayList<ClimbPlacement>,
    val framesCount: Int,
    val framesPace: Int,
    val isDraft: Boolean,
    val wall: Wall,
    val climbMinMinPositionsPerFrame: Int?,
    val climbMaxMinPositionsPerFrame: Int?
)

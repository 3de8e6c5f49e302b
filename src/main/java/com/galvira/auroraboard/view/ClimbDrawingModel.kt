package com.galvira.auroraboard.view

import com.galvira.auroraboard.model.ClimbPlacementMinimalData

/**
 * What a ClimbView draws: the board's edges in board units, the board image and hold-set images
 * (file names in the app's files dir, "" for no board), the placements to ring, a placement drawn
 * with a heavier ring (null for none) and whether roles are also told apart by ring style.
 */
class ClimbDrawingModel(
    val edgeLeft: Int,
    val edgeRight: Int,
    val edgeBottom: Int,
    val edgeTop: Int,
    val imageFilename: String,
    val holdSetImageFilenames: Set<String>,
    val climbPlacements: List<ClimbPlacementMinimalData>,
    val highlightedPlacementId: Int?,
    val colorBlind: Boolean
)

package com.galvira.auroraboard.model

/**
 * What the climb editor sends to the server to save a climb; a null uuid makes a new climb.
 */
class ClimbDetails(
    val uuid: String?,
    val layoutId: Int,
    val name: String,
    val description: String,
    val hsm: Int,
    val edgeLeft: Int,
    val edgeRight: Int,
    val edgeBottom: Int,
    val edgeTop: Int,
    val framesCount: Int,
    val framesPace: Int,
    val placements: List<ClimbPlacement>,
    val isDraft: Boolean
)

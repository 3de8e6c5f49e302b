package com.galvira.auroraboard.model

/**
 * Colours are hex without '#'.
 */
class PlacementRole(
    val id: Int,
    val productId: Int,
    val name: String,
    val ledColor: String,
    val screenColor: String,
    val position: Int
)

package com.galvira.auroraboard.model

/**
 * The edges bound the board in board units.
 */
class ProductSize(
    val id: Int,
    val productId: Int,
    val edgeLeft: Int,
    val edgeRight: Int,
    val edgeBottom: Int,
    val edgeTop: Int,
    val name: String,
    val description: String,
    val imageFilename: String,
    val isListed: Boolean
)

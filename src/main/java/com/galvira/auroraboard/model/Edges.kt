package com.galvira.auroraboard.model

/**
 * A bounding box in board units.
 */
class Edges(val edgeLeft: Int, val edgeRight: Int, val edgeBottom: Int, val edgeTop: Int)

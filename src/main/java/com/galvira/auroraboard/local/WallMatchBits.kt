package com.galvira.auroraboard.local

/**
 * What a board must share with a wall to show its climbs: the layout and the product size.
 */
data class WallMatchBits(val layoutId: Int, val productSizeId: Int)

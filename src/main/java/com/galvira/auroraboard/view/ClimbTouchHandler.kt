package com.galvira.auroraboard.view

/**
 * Told of the gestures made on a ClimbView.
 */
interface ClimbTouchHandler {

    /**
     * A horizontal fling to the left.
     */
    fun onSwipeLeft()

    /**
     * A horizontal fling to the right.
     */
    fun onSwipeRight()

    /**
     * A single tap, at x, y in board coordinates (the units of the product size's edges, y up).
     */
    fun onTap(x: Float, y: Float)
}

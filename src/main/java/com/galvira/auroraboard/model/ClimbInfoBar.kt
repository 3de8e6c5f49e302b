package com.galvira.auroraboard.model

/**
 * One bar of a difficulty chart: the number of ascents at one difficulty.
 */
class ClimbInfoBar(val difficulty: Int, count: Int) {
    var count: Int = count
        private set

    fun increment() {
        count += 1
    }
}

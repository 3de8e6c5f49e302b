package com.galvira.auroraboard.model

/**
 * The server's statistics of a climb at one angle: how many ascents were logged at each difficulty.
 */
class ClimbInfo(val difficultyBars: List<ClimbInfoBar>)

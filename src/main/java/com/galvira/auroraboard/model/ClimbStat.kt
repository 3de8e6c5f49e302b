/*
 * Per-angle climb statistics; either difficulty may be null, the averages and count may not.
 */
package com.galvira.auroraboard.model

class ClimbStat(
    val climbUUID: String,
    val angle: Int,
    val displayDifficulty: Double?,
    val benchmarkDifficulty: Double?,
    val difficultyAverage: Double,
    val qualityAverage: Double,
    val ascensionistCount: Int
)

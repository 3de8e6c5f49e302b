package com.galvira.auroraboard.controller

import android.widget.TextView

import com.galvira.auroraboard.model.ClimbStat
import com.galvira.auroraboard.model.ClimbType
import com.galvira.auroraboard.service.AllServices

/**
 * The grade name (route or boulder) of the benchmark difficulty, else the displayed or average
 * one, rounded; with showValue the difficulty number follows in parentheses.
 */
fun displayDifficulty(type: ClimbType, stat: ClimbStat, showValue: Boolean, view: TextView) {
    val difficulty = stat.benchmarkDifficulty ?: stat.displayDifficulty ?: stat.difficultyAverage
    val grade = AllServices.readDifficultyGrade(Math.round(difficulty).toInt())
    val name = when {
        grade == null -> "?"
        type == ClimbType.Route -> grade.routeName
        else -> grade.boulderName
    }
    view.text = if (showValue) "$name (${String.format("%.1f", difficulty)})" else name
}

package com.galvira.auroraboard.controller

import android.content.Context
import com.github.mikephil.charting.charts.BarChart

/**
 * Sets up a difficulty chart once: bars only, one label per bar under it, no legend, description
 * or touch.
 */
fun configDifficultyChart(chart: BarChart, context: Context) {
    chart.description.isEnabled = false
    chart.legend.isEnabled = false
    chart.axisRight.isEnabled = false
    chart.axisLeft.axisMinimum = 0f
    chart.xAxis.granularity = 1f
    chart.setTouchEnabled(false)
}

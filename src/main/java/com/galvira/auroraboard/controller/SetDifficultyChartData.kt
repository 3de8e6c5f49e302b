package com.galvira.auroraboard.controller

import android.content.Context
import androidx.core.content.ContextCompat
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.ClimbInfoBar
import com.galvira.auroraboard.service.AllServices
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter

/**
 * One bar per difficulty, in the order given, as high as its count; each bar is labelled with the
 * grade's route name when isRoute, else its boulder name ("?" for an unknown grade).
 */
fun setDifficultyChartData(chart: BarChart, bars: List<ClimbInfoBar>, isRoute: Boolean, context: Context) {
    val entries = bars.mapIndexed { index, bar -> BarEntry(index.toFloat(), bar.count.toFloat()) }
    val labels = bars.map { bar ->
        val grade = AllServices.readDifficultyGrade(bar.difficulty)
        when {
            grade == null -> "?"
            isRoute -> grade.routeName
            else -> grade.boulderName
        }
    }
    val dataSet = BarDataSet(entries, "")
    dataSet.color = ContextCompat.getColor(context, R.color.colorPrimary)
    chart.xAxis.valueFormatter = IndexAxisValueFormatter(labels)
    chart.data = BarData(dataSet)
    chart.invalidate()
}

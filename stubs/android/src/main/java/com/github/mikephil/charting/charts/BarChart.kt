// Stand-in for MPAndroidChart (com.github.mikephil.charting), which cannot be had here: not the
// library; only the members this app calls.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData

/** A plain view that draws the first data set's entries as bars from the bottom, side by side. */
class BarChart(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    val description = Description()
    val legend = Legend()
    val xAxis = XAxis()
    val axisLeft = YAxis()
    val axisRight = YAxis()
    var data: BarData? = null
    private var touchEnabled = true
    private val paint = Paint()

    fun setTouchEnabled(enabled: Boolean) {
        touchEnabled = enabled
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val dataSet = data?.getDataSetByIndex(0) ?: return
        val count = dataSet.entryCount
        if (count == 0) return
        val highest = maxOf(1f, (0 until count).maxOf { dataSet.getEntryForIndex(it).y })
        val barWidth = width.toFloat() / count
        paint.color = dataSet.color
        for (index in 0 until count) {
            val top = height - height * dataSet.getEntryForIndex(index).y / highest
            canvas.drawRect(index * barWidth + 2, top, (index + 1) * barWidth - 2, height.toFloat(), paint)
        }
    }
}

/*
 * Draws each circuit as a small filled circle in the circuit's display colour, in list order.
 */
package com.galvira.auroraboard.controller

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.galvira.auroraboard.model.CircuitDetails
import com.galvira.auroraboard.model.mapCircuitColorToDisplayColor
import com.galvira.auroraboard.view.pixelsFromDeviceIndependentPixels

/**
 * One small dot in each circuit's colour, replacing what the group held.
 */
fun populateCircuitChipCircles(viewGroup: ViewGroup, circuits: List<CircuitDetails>) {
    // Clearing first keeps repeated calls from stacking dots; an empty list leaves the group
    // empty.
    viewGroup.removeAllViews()
    val context = viewGroup.context
    // 10 dp in pixels, truncated; at a density of 2.0 each dot is 20 px across.
    val size = pixelsFromDeviceIndependentPixels(context, 10.0f).toInt()
    val margin = pixelsFromDeviceIndependentPixels(context, 2.0f).toInt()
    for (circuit in circuits) {
        val dot = View(context)
        val shape = GradientDrawable()
        shape.shape = GradientDrawable.OVAL
        // parseColor throws IllegalArgumentException when the mapped colour is not a hex colour
        // string.
        shape.setColor(Color.parseColor("#" + mapCircuitColorToDisplayColor(circuit.color)))
        dot.background = shape
        val params = LinearLayout.LayoutParams(size, size)
        params.setMargins(margin, margin, margin, margin)
        viewGroup.addView(dot, params)
    }
}

/*
 * Material slider preset for the toolboxes: a continuous 0..1 range with no value label or halo.
 * The thumb and active track use the contrast colour, and the inactive track uses the weaker one.
 */
package com.galvira.auroraboard.view

import android.content.Context
import android.content.res.ColorStateList
import androidx.core.content.ContextCompat
import com.galvira.auroraboard.R
import com.google.android.material.slider.LabelFormatter
import com.google.android.material.slider.Slider

class ToolboxSlider(context: Context) : Slider(context) {
    init {
        valueFrom = 0.0f
        valueTo = 1.0f
        // Step size 0 makes the slider continuous, so any fraction can be chosen.
        stepSize = 0.0f
        labelBehavior = LabelFormatter.LABEL_GONE
        setHaloRadius(0)

        // An empty state set matches every state, so each list holds a single colour.
        val thumbColor = ColorStateList(
                arrayOf(intArrayOf()),
                intArrayOf(ContextCompat.getColor(context, R.color.scrim_contrast))
        )
        thumbTintList = thumbColor
        trackActiveTintList = thumbColor
        trackInactiveTintList = ColorStateList(
                arrayOf(intArrayOf()),
                intArrayOf(ContextCompat.getColor(context, R.color.scrim_contrast_less))
        )
        thumbTintList
    }
}

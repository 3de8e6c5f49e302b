package com.galvira.auroraboard.controller

import android.content.res.ColorStateList
import android.graphics.Color
import com.galvira.auroraboard.service.AllServices
import com.google.android.material.chip.Chip

/**
 * color is hex without '#'. The session user's own circuit gets a chip filled with its colour;
 * another user's circuit gets otherUserBackground with the colour as text and outline.
 */
fun setCircuitChipColors(color: String, userID: Int, chip: Chip, otherUserBackground: Int) {
    val circuitColor = Color.parseColor("#$color")
    if (AllServices.readSession()?.userId == userID) {
        chip.chipBackgroundColor = ColorStateList.valueOf(circuitColor)
        chip.chipStrokeWidth = 0f
        chip.setTextColor(Color.WHITE)
    } else {
        chip.chipBackgroundColor = ColorStateList.valueOf(otherUserBackground)
        chip.chipStrokeColor = ColorStateList.valueOf(circuitColor)
        chip.chipStrokeWidth = 2f
        chip.setTextColor(circuitColor)
    }
}

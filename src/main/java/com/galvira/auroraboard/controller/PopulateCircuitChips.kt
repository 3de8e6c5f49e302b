package com.galvira.auroraboard.controller

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.ViewGroup
import com.galvira.auroraboard.model.CircuitDetails
import com.galvira.auroraboard.model.mapCircuitColorToDisplayColor
import com.google.android.material.chip.Chip

/**
 * Replaces the group's views by one chip per circuit (its name on its display colour), in order.
 */
fun populateCircuitChips(group: ViewGroup, circuits: List<CircuitDetails>) {
    group.removeAllViews()
    for (circuit in circuits) {
        val chip = Chip(group.context)
        chip.text = circuit.name
        chip.chipBackgroundColor =
            ColorStateList.valueOf(Color.parseColor("#" + mapCircuitColorToDisplayColor(circuit.color)))
        chip.setTextColor(Color.WHITE)
        group.addView(chip)
    }
}

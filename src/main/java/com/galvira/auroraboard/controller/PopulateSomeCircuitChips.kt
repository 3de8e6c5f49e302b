package com.galvira.auroraboard.controller

import com.galvira.auroraboard.model.CircuitDetails
import com.google.android.material.chip.ChipGroup

/**
 * Chips for the circuits whose uuid is in uuids, in circuitDetails' order; uuids of circuits not
 * known here are skipped.
 */
fun populateSomeCircuitChips(group: ChipGroup, circuitDetails: List<CircuitDetails>, uuids: List<String>) {
    populateCircuitChips(group, circuitDetails.filter { it.uuid in uuids })
}

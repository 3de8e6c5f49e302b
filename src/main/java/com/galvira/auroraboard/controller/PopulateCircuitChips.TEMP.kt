// TEMP-STUB(issue 11)
package com.galvira.auroraboard.controller

import android.view.ViewGroup
import com.galvira.auroraboard.model.CircuitDetails

fun populateCircuitChips(group: ViewGroup, circuits: List<CircuitDetails>) {}

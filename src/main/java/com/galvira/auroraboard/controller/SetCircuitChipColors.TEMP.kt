// TEMP-STUB(issue 11)
package com.galvira.auroraboard.controller

import com.google.android.material.chip.Chip

fun setCircuitChipColors(color: String, userID: Int, chip: Chip, otherUserBackground: Int) {}

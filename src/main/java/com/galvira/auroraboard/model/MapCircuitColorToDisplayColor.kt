package com.galvira.auroraboard.model

/**
 * Hex colours without '#'. Black would not show on the chips, so it is drawn grey, as profile
 * parsing stores it; every other colour is shown as it is.
 */
fun mapCircuitColorToDisplayColor(color: String): String = if (color == "000000") "808080" else color

package com.galvira.auroraboard.controller

/**
 * Holder kinds; the two values must stay distinct.
 */
internal const val HOLDER_FOOTER = 0
internal const val HOLDER_EXHIBIT = 1

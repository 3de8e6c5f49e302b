@file:JvmName("BetaLinksActivityKt")

package com.galvira.auroraboard.controller

// Constants
internal const val HOLDER_HEADER = 0

/**
 * Adapter view types. The header is always position 0.
 */
internal const val HOLDER_LINK = 1

/**
 * Extra keys shared by startIntent and the readers in the companion.
 */
internal const val EXTRA_CLIMB_UUID = "com.galvira.decoyboard.climbUUID"

internal const val EXTRA_ANGLE = "com.galvira.decoyboard.angle"

package com.galvira.auroraboard.viewmodel

/**
 * The wizard's steps, in the order they are shown.
 */
enum class WallWizardScreen {
    LAYOUT,
    PRODUCT_SIZE,
    ADJUSTABLE,
    ANGLE,
    HOLD_SET,
    NAME
}

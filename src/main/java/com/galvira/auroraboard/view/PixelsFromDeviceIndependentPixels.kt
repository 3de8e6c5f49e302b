package com.galvira.auroraboard.view

import android.content.Context
import android.util.TypedValue

/**
 * Converts dp to pixels for the context's display. Example: 84 dp at density 2 gives 168.
 */
fun pixelsFromDeviceIndependentPixels(context: Context, dp: Float): Float {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)
}

/*
 * Monospaced, 12 sp, end-aligned text view for toolbox labels, so digit widths stay steady as
 * values change.
 */
package com.galvira.auroraboard.view

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView

class ToolboxTime(context: Context) : AppCompatTextView(context) {
    init {
        typeface = Typeface.MONOSPACE
        setTextSize(12f)
        gravity = Gravity.END
    }
}

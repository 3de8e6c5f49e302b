/*
 * Flat image button with no padding or background, whose icon is tinted from a colour resource. It
 * uses full contrast when enabled, a weaker colour when disabled, and half opacity while pressed.
 */
package com.galvira.auroraboard.view

import android.content.Context
import android.graphics.Color
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import com.galvira.auroraboard.R

class ToolboxButton(context: Context) : AppCompatImageButton(context) {

    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)
        // Opacity returns to 1 when setPressed is called again with false.
        alpha = if (pressed) 0.5f else 1.0f
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        setColorFilter(
                ContextCompat.getColor(context, if (enabled) R.color.scrim_contrast else R.color.scrim_contrast_less))
    }

    init {
        setPadding(0, 0, 0, 0)
        scaleType = ImageView.ScaleType.FIT_CENTER
        setBackgroundColor(Color.TRANSPARENT)
        setColorFilter(ContextCompat.getColor(context, R.color.scrim_contrast))
    }
}

/*
 * Image button that can paint a short text badge over its image. setBadgeText stores the text and
 * invalidates the view. onDraw draws the normal button first, then a grey rounded box with bold
 * white text placed a tenth of the way in from the top-left corner. A null text draws no badge, so
 * passing null removes the badge on the next redraw. Every badge size scales from the canvas
 * width.
 */
package com.galvira.auroraboard.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.Log
import androidx.appcompat.widget.AppCompatImageButton

class BadgeImageButton(context: Context, attrs: AttributeSet) :
    AppCompatImageButton(context, attrs) {

    // Badge

    private var badgeText: String? = null

    fun setBadgeText(text: String?) {
        badgeText = text
        this.invalidate()
    }

    override fun onDraw(canvas: Canvas?) {
        Log.d("<AuroraBoard>", "<drawing><BadgeImageButton><onDraw> BEGIN")

        if (canvas == null) {
            Log.d("<AuroraBoard>", "<drawing><BadgeImageButton><onDraw> END "
                    + "The canvas object is null. Bailing out.")
            return
        }

        // super.onDraw runs first so the badge is painted over the button image rather than under
        // it.
        super.onDraw(canvas)

        val badgeText = badgeText ?: run {
            Log.d(
                "<AuroraBoard>",
                "<drawing><BadgeImageButton> END Badge text is null. No need to draw badge. Bailing out."
            )
            return
        }

        Log.d("<AuroraBoard>", "<drawing><drawCircle> Badge text is \"$badgeText\".")

        val canvasWidth = canvas.width.toFloat()
        val canvasHeight = canvas.height.toFloat()
        // The font size is a quarter of the canvas width and the padding is a quarter of that. For
        // a 100 px wide canvas the text is 25 px, the padding is 6.25 px, and the box is 12.5 px
        // larger than the text in each direction.
        val fontSize = canvasWidth / 4f
        val padding = fontSize / 4f

        val textPaint = Paint()
        textPaint.color = Color.WHITE
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        textPaint.textSize = fontSize

        val textBound = Rect()
        textPaint.getTextBounds(badgeText, 0, badgeText.length, textBound)
        val textWidth = (textBound.right - textBound.left).toFloat()
        val textHeight = (textBound.bottom - textBound.top).toFloat()
        val innatePadding = 2f * padding
        var boxWidth = textWidth + innatePadding
        var boxHeight = textHeight + innatePadding

        // Keep the badge at least as wide as it is tall, centring the text horizontally
        var skewRight = 0f
        if (boxWidth < boxHeight) {
            skewRight = (boxHeight - boxWidth) / 2f
            boxWidth = boxHeight
        }

        val left = 0.1f * canvasWidth
        val right = left + boxWidth
        val top = 0.1f * canvasHeight
        val bottom = top + boxHeight

        // A radius of half the box height makes the ends fully round, so one character gives a
        // circle and longer text gives a pill.
        val cornerRadius = (bottom - top) / 2f

        val fillPaint = Paint()
        fillPaint.style = Paint.Style.FILL
        fillPaint.color = Color.GRAY

        canvas.drawRoundRect(RectF(left, top, right, bottom), cornerRadius, cornerRadius, fillPaint)
        // Text bounds are measured from the baseline origin, and top is negative. Subtracting
        // textBound.left and textBound.top places the glyphs' ink exactly padding inside the box,
        // shifted right by skewRight when the box was widened.
        canvas.drawText(
                badgeText,
                left + padding + skewRight - textBound.left,
                top + padding - textBound.top,
                textPaint
        )

        Log.d("<AuroraBoard>", "<drawing><BadgeImageButton><onDraw> END")
    }
}

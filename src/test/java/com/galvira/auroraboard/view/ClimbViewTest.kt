/*
 * Checks ClimbView's drawing and touch handling through Robolectric's shadow canvas, using a fixed
 * model and layout. The helper lays the view out at 700 x 800 and gives it a 64 x 80 board with
 * two placements. Drawing goes to a bitmap-backed canvas whose shadow records the rectangles and
 * circles drawn. The touch test feeds synthetic down, move and up sequences and checks that the
 * handler gets board coordinates for a tap and a direction for each fling.
 */
package com.galvira.auroraboard.view

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.MotionEvent
import com.galvira.auroraboard.model.ClimbPlacementMinimalData
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ClimbViewTest {

    private val context = RuntimeEnvironment.getApplication()

    // A 64 x 80 board in a 700 x 800 view: 10 px per unit, centred 30 px from the left.
    private fun climbView(colorBlind: Boolean): ClimbView {
        // Robolectric's empty attribute set is enough to build the view.
        val view = ClimbView(context, Robolectric.buildAttributeSet().build())
        view.layout(0, 0, 700, 800)
        // The board spans 0..64 by 0..80 units; each placement carries the two colours passed
        // after its coordinates.
        view.setModel(ClimbDrawingModel(0, 64, 0, 80, "product_sizes/1.png", setOf(),
                listOf(ClimbPlacementMinimalData(101, 12, 8, 8, 0, "00FF00", "00DD00"),
                        ClimbPlacementMinimalData(110, 13, 40, 56, 9, "00FFFF", "00BBFF")),
                null, colorBlind))
        return view
    }

    /**
     * Draws into a fresh 700 x 800 bitmap and returns the canvas shadow that recorded the calls.
     */
    private fun drawn(view: ClimbView) = shadowOf(Canvas(Bitmap.createBitmap(700, 800, Bitmap.Config.ARGB_8888)).also { view.draw(it) })

    @Test
    fun drawsTheBoardAndOneRingPerPlacementWhereItIs() {
        // No image file: the plain board fills the board rectangle.
        var canvas = drawn(climbView(colorBlind = false))
        // The plain board is drawn as a single rectangle, from 30 to 30 + 64 x 10 = 670.
        assertEquals(1, canvas.rectPaintHistoryCount)
        assertEquals(30f, canvas.getDrawnRect(0).rect.left)
        assertEquals(670f, canvas.getDrawnRect(0).rect.right)
        assertEquals(2, canvas.circlePaintHistoryCount)
        // The first placement at (8, 8): x = 30 + 8 x 10 = 110, and y is measured up from the
        // bottom, so 800 - 8 x 10 = 720.
        assertEquals(110f, canvas.getDrawnCircle(0).centerX)
        assertEquals(720f, canvas.getDrawnCircle(0).centerY)
        // The second placement at (40, 56): x = 30 + 400 = 430, y = 800 - 560 = 240.
        assertEquals(430f, canvas.getDrawnCircle(1).centerX)
        assertEquals(240f, canvas.getDrawnCircle(1).centerY)
        // The ring is painted with the placement's second colour at full alpha.
        assertEquals(0xFF00BBFF.toInt(), canvas.getDrawnCircle(1).paint.color)

        // Colour-blind mode gives the second role a centre dot; an image file replaces the plain board.
        val file = File(context.filesDir, "product_sizes/1.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { Bitmap.createBitmap(4, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        canvas = drawn(climbView(colorBlind = true))
        // With the image present, no rectangle is drawn.
        assertEquals(0, canvas.rectPaintHistoryCount)
        // Two rings plus one centre dot.
        assertEquals(3, canvas.circlePaintHistoryCount)
    }

    @Test
    fun aTapReportsBoardCoordinatesAndAFlingPages() {
        val view = climbView(colorBlind = false)
        val events = mutableListOf<String>()
        view.setTouchHandler(object : ClimbTouchHandler {
            override fun onSwipeLeft() { events.add("left") }
            override fun onSwipeRight() { events.add("right") }
            override fun onTap(x: Float, y: Float) { events.add("tap $x $y") }
        })
        // Sends down, move and up events 20 ms apart, moving halfway and then to toX at the same
        // height.
        fun gesture(fromX: Float, toX: Float, y: Float) {
            val t = 1000L
            view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0))
            view.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0))
            view.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, y, 0))
        }
        // No movement at (110, 720) is a tap, reported as board coordinates ((110 - 30) / 10, (800
        // - 720) / 10) = (8, 8).
        gesture(110f, 110f, 720f)
        // Moving from 600 to 100 counts as a swipe left, and the reverse below as a swipe right.
        gesture(600f, 100f, 400f)
        gesture(100f, 600f, 400f)
        // Each gesture produces exactly one event, in the order the gestures were made.
        assertEquals(listOf("tap 8.0 8.0", "left", "right"), events)
    }
}

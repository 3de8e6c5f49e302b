package com.galvira.auroraboard.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.galvira.auroraboard.R
import java.io.File

/**
 * Draws a climb on its board: the board image, then the hold-set images, then one ring per
 * placement in its role's screen colour. The board keeps the aspect of its edges and is centred.
 * Images are read from the app's files dir by file name; without the board image a plain board is
 * drawn. A horizontal fling pages and a single tap reports board coordinates to the touch handler.
 */
class ClimbView(context: Context, attrs: AttributeSet) : View(context, attrs) {

    private var model: ClimbDrawingModel? = null
    private var touchHandler: ClimbTouchHandler? = null
    // Decoded images by file name, null where the file is absent.
    private var bitmaps: Map<String, Bitmap?> = mapOf()

    private val imagePaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val boardPaint = Paint().apply { color = ContextCompat.getColor(context, R.color.board_placeholder) }
    private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setTouchHandler(handler: ClimbTouchHandler) {
        touchHandler = handler
    }

    /**
     * Images already decoded for the previous model are kept, so stepping frames reads no files.
     */
    fun setModel(model: ClimbDrawingModel) {
        Log.d("<AuroraBoard>", "<ClimbView><setModel> BEGIN")
        val filenames = (listOf(model.imageFilename) + model.holdSetImageFilenames).filter { it.isNotEmpty() }
        val previous = bitmaps
        bitmaps = filenames.associateWith { previous[it] ?: readImage(it) }
        this.model = model
        invalidate()
        Log.d("<AuroraBoard>", "<ClimbView><setModel> END")
    }

    private fun readImage(filename: String): Bitmap? {
        val file = File(context.filesDir, filename)
        return if (file.isFile) BitmapFactory.decodeFile(file.path) else null
    }

    /**
     * The largest rectangle with the aspect of the board's edges, centred in the padded view.
     */
    private fun boardRect(model: ClimbDrawingModel): RectF {
        val boardWidth = (model.edgeRight - model.edgeLeft).toFloat()
        val boardHeight = (model.edgeTop - model.edgeBottom).toFloat()
        val availableWidth = (width - paddingLeft - paddingRight).toFloat()
        val availableHeight = (height - paddingTop - paddingBottom).toFloat()
        val scale = minOf(availableWidth / boardWidth, availableHeight / boardHeight)
        val left = paddingLeft + (availableWidth - boardWidth * scale) / 2f
        val top = paddingTop + (availableHeight - boardHeight * scale) / 2f
        return RectF(left, top, left + boardWidth * scale, top + boardHeight * scale)
    }

    /**
     * An empty image file name (the cleared model) draws no board.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val model = model ?: return
        val rect = boardRect(model)
        if (model.imageFilename.isNotEmpty()) {
            val board = bitmaps[model.imageFilename]
            if (board != null) {
                canvas.drawBitmap(board, null, rect, imagePaint)
            } else {
                canvas.drawRect(rect.left, rect.top, rect.right, rect.bottom, boardPaint)
            }
            model.holdSetImageFilenames.forEach { filename ->
                bitmaps[filename]?.let { canvas.drawBitmap(it, null, rect, imagePaint) }
            }
        }

        val scale = rect.width() / (model.edgeRight - model.edgeLeft)
        val radius = maxOf(rect.width(), rect.height()) / 40f
        for (placement in model.climbPlacements) {
            val x = rect.left + (placement.x - model.edgeLeft) * scale
            val y = rect.bottom - (placement.y - model.edgeBottom) * scale
            val color = Color.parseColor("#" + placement.screenColor)
            // Colour-blind mode adds a style per role: plain, centre dot, doubled or dashed ring.
            val style = if (model.colorBlind) placement.roleId % 4 else 0
            ringPaint.color = color
            ringPaint.strokeWidth = radius / (if (placement.placementId == model.highlightedPlacementId) 2f else 4f)
            ringPaint.pathEffect = if (style == 3) DashPathEffect(floatArrayOf(radius / 3f, radius / 3f), 0f) else null
            canvas.drawCircle(x, y, radius, ringPaint)
            if (style == 1) {
                dotPaint.color = color
                canvas.drawCircle(x, y, radius / 3f, dotPaint)
            } else if (style == 2) {
                canvas.drawCircle(x, y, radius * 0.6f, ringPaint)
            }
        }
    }

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            val model = model ?: return false
            val rect = boardRect(model)
            val scale = rect.width() / (model.edgeRight - model.edgeLeft)
            touchHandler?.onTap(
                    x = model.edgeLeft + (e.x - rect.left) / scale,
                    y = model.edgeBottom + (rect.bottom - e.y) / scale
            )
            return true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            if (Math.abs(velocityX) <= Math.abs(velocityY)) {
                return false
            }
            if (velocityX < 0) {
                touchHandler?.onSwipeLeft()
            } else {
                touchHandler?.onSwipeRight()
            }
            return true
        }
    })

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return gestureDetector.onTouchEvent(event)
    }
}

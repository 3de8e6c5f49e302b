/*
 * Playback timer view with a scrubber between elapsed-time and total-time labels, above a stop
 * button. While playing, a Runnable posted to the view's handler advances currentTime by 15 ms per
 * tick and refreshes the labels and scrubber through update(). When the next step would pass
 * runningTime, it pins the time to the end, stops and calls the delegate's onTimerIsUp. Dragging
 * the scrubber pauses ticking and sets currentTime from the slider fraction; release resumes
 * ticking only if it was playing before. Stop, detaching from the window and restart all cancel
 * any pending tick first.
 */
package com.galvira.auroraboard.view

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.content.res.AppCompatResources
import com.galvira.auroraboard.R
import com.google.android.material.slider.Slider

class TimerView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    // Interactive UI Elements

    private val currentTimeLabel: ToolboxTime
    private val runningTimeLabel: ToolboxTime
    private val scrubber: Slider
    private val stopButton: ToolboxButton

    // Scrubber

    private var scrubberActive: Boolean = false
    private var resumePlayOnTouchUp: Boolean = false

    // Internal Logic

    private var currentTime: Int = 0
    /**
     * Total length in milliseconds, 60000 unless a caller sets it. Setting it does not call
     * update(), so the labels show a new value only on the next update.
     */
    var runningTime: Int = 60*1000

    /**
     * Used both as the delay between posted ticks and as the milliseconds added per tick, so
     * elapsed time follows the posting interval rather than a clock.
     */
    private val timerTickIncrement: Int = 15

    //
    // User Interaction
    //

    private var playing: Boolean = false

    fun getPlaying(): Boolean { return playing }

    var delegate: TimerViewDelegate? = null

    private fun update() {
        // While the user drags, the scrubber is left alone so the thumb is not moved under their
        // finger. Otherwise it shows currentTime / runningTime clamped to 0..1, so 15000 of 60000
        // gives 0.25.
        if (!scrubberActive) {
            scrubber.value = minOf(maxOf(0f, (currentTime.toDouble() / runningTime).toFloat()), 1f)
        }
        currentTimeLabel.text = displayMilliseconds(currentTime)
        runningTimeLabel.text = displayMilliseconds(runningTime)
    }

    fun onScrubberTouchDown() {
        scrubberActive = true
        // This must be read before clearTimer() clears playing, so that release knows whether to
        // resume.
        resumePlayOnTouchUp = playing
        clearTimer()
    }

    fun onScrubberTouchUp() {
        scrubberActive = false
        if (resumePlayOnTouchUp) {
            restartTimer()
        }
        resumePlayOnTouchUp = false
        update()
    }

    /**
     * Maps a 0..1 slider fraction to milliseconds, with both ends pinned exactly. For example,
     * 0.25 of 60000 gives 15000, and fractions in between are truncated toward zero.
     */
    fun onScrubberValueChanged(value: Float) {
        val runningTime = runningTime
        if (value <= 0f) {
            currentTime = 0
        } else if (value >= 1f) {
            currentTime = runningTime
        } else {
            currentTime = maxOf(0, minOf((runningTime.toDouble() * value.toDouble()).toInt(), runningTime))
        }
        update()
    }

    fun onStopClicked() {
        clearTimer()
        update()
        delegate?.onTimerStop()
    }

    override fun onDetachedFromWindow() {
        Log.d("<AuroraBoard>", "<TimerView><onDetachedFromWindow> BEGIN")
        super.onDetachedFromWindow()
        clearTimer()
        Log.d("<AuroraBoard>", "<TimerView><onDetachedFromWindow> END")
    }

    fun restart() {
        clearTimer()
        currentTime = 0
        restartTimer()
    }

    private fun restartTimer() {
        clearTimer()
        // Cancelling first keeps at most one tick queued, so repeated starts do not speed the
        // timer up.
        handler.postDelayed(runTask, timerTickIncrement.toLong())
        playing = true
    }

    private fun tick() {
        // With runningTime 60000, a tick at 59985 lands exactly on 60000 and keeps ticking; the
        // next tick would reach 60015 and ends the timer. A tick at 59990 would reach 60005, so
        // the time is pinned to 60000, ticking stops and the delegate is told.
        val potentialCurrentTime = currentTime + timerTickIncrement
        if (potentialCurrentTime > runningTime) {
            clearTimer()
            currentTime = runningTime
            update()
            delegate?.onTimerIsUp()
        } else {
            currentTime = potentialCurrentTime
            update()
            handler.postDelayed(runTask, timerTickIncrement.toLong())
        }
    }

    /**
     * Removes any pending tick from the handler queue without resetting currentTime, so the
     * position is kept for a later resume.
     */
    fun clearTimer() {
        handler.removeCallbacks(runTask)
        playing = false
    }

    private val runTask = object: Runnable {
        override fun run() {
            tick()
        }
    }

    //
    // Initialization/Construction
    //

    init {
        orientation = VERTICAL
        val metrics = resources.displayMetrics
        val horizontalPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, metrics).toInt()
        val verticalPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  8f, metrics).toInt()
        setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
        background = context.getDrawable(R.drawable.toolbox_background)

        //
        // Scrubber
        //

        scrubber = ToolboxSlider(context)
        // Weight 1 lets the scrubber take the row width left over by the two labels.
        scrubber.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1f)
        // Only the user's changes set the time; values set by update() are not read back.
        scrubber.addOnChangeListener(object: Slider.OnChangeListener {
            override fun onValueChange(slider: Slider, value: Float, fromUser: Boolean) {
                if (fromUser) onScrubberValueChanged(value)
            }
        })
        scrubber.addOnSliderTouchListener(object: Slider.OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: Slider) {
                this@TimerView.onScrubberTouchDown()
            }

            override fun onStopTrackingTouch(slider: Slider) {
                this@TimerView.onScrubberTouchUp()
            }
        })

        //
        // Scrubber Labels
        //

        currentTimeLabel = ToolboxTime(context)
        runningTimeLabel = ToolboxTime(context)
        listOf(currentTimeLabel, runningTimeLabel).forEach {
            it.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        }

        //
        // Top layout of timer view
        //

        val topLayout = LinearLayout(context)
        topLayout.orientation = HORIZONTAL
        // Height 0 with weight 1 gives the top and bottom rows equal shares of the view height.
        topLayout.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f)
        topLayout.gravity = Gravity.CENTER_VERTICAL
        topLayout.addView(currentTimeLabel)
        topLayout.addView(scrubber)
        topLayout.addView(runningTimeLabel)
        this.addView(topLayout)

        //
        // Stop button
        //

        stopButton = ToolboxButton(context)
        stopButton.layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        stopButton.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_stop))
        stopButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(button: View?) {
                this@TimerView.onStopClicked()
            }
        })

        //
        // Bottom layout of timer view
        //

        val bottomLayout = LinearLayout(context)
        bottomLayout.orientation = HORIZONTAL
        bottomLayout.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f)
        bottomLayout.gravity = Gravity.CENTER_VERTICAL
        bottomLayout.addView(stopButton)
        this.addView(bottomLayout)

        //
        // Finalize initialization
        //

        update()
    }
}

/*
 * Shared helpers for the playback controls, plus the Toolbox view. The two pace functions map
 * between a 0..1 slider position and a frame pace of 1000 to 60000 ms on a reversed logarithmic
 * scale. update() uses one to place the pace slider, and the slider listener uses the other to
 * read the pace back. displayMilliseconds and displayFrames format label text for both Toolbox and
 * TimerView. Toolbox keeps frame, count, pace and units as state, changes them through
 * changeFrame, the click handlers or the setters, and re-renders the controls via update().
 */
package com.galvira.auroraboard.view

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import androidx.appcompat.content.res.AppCompatResources
import com.galvira.auroraboard.R
import com.google.android.material.slider.Slider

/**
 * Pace bounds in milliseconds per frame. minFramesPace is also the floor for the playback delay.
 */
internal val minFramesPace = 1000
private val maxFramesPace = 1000*60
private val minFramesPaceSliderValue = 0f
private val maxFramesPaceSliderValue = 1f

// Logarithmic mapping: the lowest slider value gives the longest pace
internal fun framesPaceSliderValueToFramesPace(sliderValue: Float): Int {
    val low = Math.log(minFramesPace.toDouble())
    val high = Math.log(maxFramesPace.toDouble())
    val lowSlider = minFramesPaceSliderValue.toDouble()
    val highSlider = maxFramesPaceSliderValue.toDouble()

    // Natural-log span per unit of slider. Slider 1 gives exp(ln 1000) = 1000, slider 0 gives
    // 60000, and slider 0.5 gives exp((ln 1000 + ln 60000) / 2), which is 7745 after truncation.
    val rate = (high - low) / (highSlider - lowSlider)
    return Math.max(minFramesPace,
            Math.min(maxFramesPace,
                    Math.exp(low + rate * (highSlider - sliderValue - lowSlider)).toInt()))
}

/**
 * Inverse of the mapping above, clamped to 0..1, so paces outside 1000..60000 pin the slider to an
 * end. A pace of 7745 maps back to about 0.5.
 */
internal fun framesPaceToFramesPaceSliderValue(framesPace: Int): Float {
    val low = Math.log(minFramesPace.toDouble())
    val high = Math.log(maxFramesPace.toDouble())
    val lowSlider = minFramesPaceSliderValue.toDouble()
    val highSlider = maxFramesPaceSliderValue.toDouble()

    val rate = (high - low) / (highSlider - lowSlider)
    return Math.max(0.0,
            Math.min(1.0,
                    highSlider - (Math.log(framesPace.toDouble()) - low) / rate + lowSlider)).toFloat()
}

/**
 * Splits into whole hours, minutes and seconds and drops leftover milliseconds; hours appear only
 * when nonzero. For example, 3723000 gives 1:02:03 and 65999 gives 1:05.
 */
fun displayMilliseconds(milliseconds: Int): String {
    val hours = milliseconds / (60 * 60 * 1000)
    val minutes = (milliseconds - hours * (60 * 60 * 1000)) / (60 * 1000)
    val seconds = (milliseconds - hours * (60 * 60 * 1000) - minutes * (60 * 1000)) / 1000
    return "${if (hours > 0) "${hours}:" + String.format("%02d", minutes) else minutes}" + String.format(":%02d", seconds)
}

/**
 * Zero-pads to three digits, so 7 becomes 007; larger counts keep all their digits.
 */
internal fun displayFrames(frames: Int): String { return String.format("%03d", frames) }

/**
 * Plays a route frame by frame. Top row: position label, frame scrubber, length label (in frames
 * or time; a tap on either label flips the units). Bottom row: previous, play/pause and next
 * buttons, the pace label (a tap returns to the default pace) and the pace slider. While playing,
 * the frame advances every framesPace milliseconds and playback stops at the last frame.
 */
class Toolbox(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    private val positionLabel: ToolboxTime
    private val lengthLabel: ToolboxTime
    private val scrubber: Slider
    private val previousButton: ToolboxButton
    private val playButton: ToolboxButton
    private val nextButton: ToolboxButton
    private val paceLabel: ToolboxTime
    private val paceSlider: Slider

    private var delegate: ToolboxDelegate? = null
    private var frame: Int = 0
    /**
     * Starts at 1, so lastFrame is 0, which disables play and next until a real count is set.
     */
    private var framesCount: Int = 1
    private var framesPace: Int = minFramesPace
    /**
     * Pace restored when the pace label is tapped.
     */
    private var defaultFramesPace: Int = minFramesPace
    private var units: ToolboxUnits = ToolboxUnits.FRAMES
    private var playing: Boolean = false
    private val playHandler = Handler(Looper.getMainLooper())
    /**
     * A single Runnable instance, so that removeCallbacks in stop() can find and cancel the
     * pending tick.
     */
    private val playTask = Runnable { tick() }

    fun setDelegate(delegate: ToolboxDelegate) {
        this.delegate = delegate
    }

    fun stop() {
        playHandler.removeCallbacks(playTask)
        playing = false
        update()
    }

    // The setters below take values from code and do not report them to the delegate.

    fun setFrame(frame: Int) {
        this.frame = frame
        update()
    }

    fun setFramesCount(framesCount: Int) {
        this.framesCount = framesCount
        update()
    }

    fun setFramesPace(framesPace: Int) {
        this.framesPace = framesPace
        update()
    }

    fun setDefaultFramesPace(framesPace: Int) {
        defaultFramesPace = framesPace
    }

    fun setUnits(units: ToolboxUnits) {
        this.units = units
        update()
    }

    private fun onPlayClicked() {
        if (playing) {
            stop()
            return
        }
        // Playing from the last frame starts over.
        if (frame >= framesCount - 1) {
            changeFrame(0)
        }
        playing = true
        // The delay is at least minFramesPace, even if setFramesPace stored a smaller value.
        playHandler.postDelayed(playTask, maxOf(framesPace, minFramesPace).toLong())
        update()
    }

    private fun tick() {
        changeFrame(frame + 1)
        // Reschedules only while frames remain, so the last frame is shown and then playback
        // stops.
        if (frame < framesCount - 1) {
            playHandler.postDelayed(playTask, maxOf(framesPace, minFramesPace).toLong())
        } else {
            stop()
        }
    }

    private fun changeFrame(frame: Int) {
        // Clamps to 0..framesCount-1 before notifying; with 10 frames, pressing next on frame 9
        // stays at 9. With framesCount 0 or less, minOf gives a negative bound and maxOf then
        // yields 0.
        this.frame = maxOf(0, minOf(frame, framesCount - 1))
        update()
        delegate?.onFrameChanged(this.frame)
    }

    private fun onUnitsClicked() {
        units = if (units == ToolboxUnits.FRAMES) ToolboxUnits.TIME else ToolboxUnits.FRAMES
        update()
        delegate?.onToolboxUnitsChanged(units)
    }

    private fun update() {
        val lastFrame = framesCount - 1
        // The scrubber shows frame / lastFrame, so frame 3 of 7 frames (lastFrame 6) gives 0.5. A
        // single frame shows 0 and avoids dividing by zero.
        scrubber.value = if (lastFrame > 0) (frame.toFloat() / lastFrame).coerceIn(0f, 1f) else 0f
        paceSlider.value = framesPaceToFramesPaceSliderValue(framesPace)
        if (units == ToolboxUnits.FRAMES) {
            // The frame label is one-based, so frame 0 of 120 reads 001 and 120.
            positionLabel.text = displayFrames(frame + 1)
            lengthLabel.text = displayFrames(framesCount)
        } else {
            // Time mode shows the frame's start time, frame * framesPace, and the length as
            // framesCount * framesPace. For example, 30 frames at 2000 ms read 1:00.
            positionLabel.text = displayMilliseconds(frame * framesPace)
            lengthLabel.text = displayMilliseconds(framesCount * framesPace)
        }
        paceLabel.text = displayMilliseconds(framesPace)
        previousButton.isEnabled = frame > 0
        nextButton.isEnabled = frame < lastFrame
        playButton.isEnabled = lastFrame > 0
        playButton.setImageDrawable(AppCompatResources.getDrawable(context,
                if (playing) R.drawable.ic_pause else R.drawable.ic_play))
    }

    override fun onDetachedFromWindow() {
        Log.d("<AuroraBoard>", "<Toolbox><onDetachedFromWindow> BEGIN")
        super.onDetachedFromWindow()
        stop()
        Log.d("<AuroraBoard>", "<Toolbox><onDetachedFromWindow> END")
    }

    init {
        orientation = VERTICAL
        val metrics = resources.displayMetrics
        val horizontalPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, metrics).toInt()
        val verticalPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  8f, metrics).toInt()
        setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
        background = context.getDrawable(R.drawable.toolbox_background)

        // Top row: position | scrubber | length

        positionLabel = ToolboxTime(context)
        lengthLabel = ToolboxTime(context)
        scrubber = ToolboxSlider(context)
        scrubber.layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        scrubber.addOnChangeListener(Slider.OnChangeListener { _, value, fromUser ->
            val scrubbedFrame = Math.round(value * (framesCount - 1))
            if (fromUser && scrubbedFrame != frame) {
                changeFrame(scrubbedFrame)
            }
        })
        scrubber.addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: Slider) {
                // Touching the scrubber stops playback so ticks do not fight the drag.
                stop()
            }

            override fun onStopTrackingTouch(slider: Slider) {
            }
        })
        listOf(positionLabel, lengthLabel).forEach {
            it.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            it.setOnClickListener { onUnitsClicked() }
        }
        val topLayout = LinearLayout(context)
        topLayout.orientation = HORIZONTAL
        topLayout.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f)
        topLayout.gravity = Gravity.CENTER_VERTICAL
        topLayout.addView(positionLabel)
        topLayout.addView(scrubber)
        topLayout.addView(lengthLabel)
        this.addView(topLayout)

        // Bottom row: previous | play | next | pace | pace slider

        previousButton = ToolboxButton(context)
        previousButton.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_previous))
        previousButton.setOnClickListener { changeFrame(frame - 1) }
        playButton = ToolboxButton(context)
        playButton.setOnClickListener { onPlayClicked() }
        nextButton = ToolboxButton(context)
        nextButton.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_next))
        nextButton.setOnClickListener { changeFrame(frame + 1) }
        listOf(previousButton, playButton, nextButton).forEach {
            it.layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        }
        paceLabel = ToolboxTime(context)
        paceLabel.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        paceLabel.setOnClickListener {
            // Resets the pace to the default and reports it at once, unlike the slider, which
            // reports on release.
            framesPace = defaultFramesPace
            update()
            delegate?.onFramesPaceChanged(framesPace)
        }
        paceSlider = ToolboxSlider(context)
        // Weight 3 gives the pace slider three times the width share of each button.
        paceSlider.layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 3f)
        paceSlider.addOnChangeListener(Slider.OnChangeListener { _, value, fromUser ->
            if (fromUser) {
                // The pace follows the thumb live while dragging.
                framesPace = framesPaceSliderValueToFramesPace(value)
                update()
            }
        })
        // The pace is reported once, when the user lets go of the slider.
        paceSlider.addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: Slider) {
            }

            override fun onStopTrackingTouch(slider: Slider) {
                delegate?.onFramesPaceChanged(framesPace)
            }
        })
        val bottomLayout = LinearLayout(context)
        bottomLayout.orientation = HORIZONTAL
        bottomLayout.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f)
        bottomLayout.gravity = Gravity.CENTER_VERTICAL
        listOf(previousButton, playButton, nextButton, paceLabel, paceSlider).forEach { bottomLayout.addView(it) }
        this.addView(bottomLayout)

        update()
    }
}

package com.galvira.auroraboard.view

internal val minFramesPace = 1000
private val maxFramesPace = 1000*60
private val minFramesPaceSliderValue = 0f
private val maxFramesPaceSliderValue = 1f

// Logarithmic mapping: the lowest slider value gives the longest pace
internal fun framesPaceSliderValueToFramesPace(sliderValue: Float): Int {
    // Example: slider 0 gives 60000, slider 1 gives 1000, and 0.5 gives about 7745 (geometric
    // mean). Results are truncated and clamped to 1000..60000.
    val low = Math.log(minFramesPace.toDouble())
    val high = Math.log(maxFramesPace.toDouble())
    val lowSlider = minFramesPaceSliderValue.toDouble()
    val highSlider = maxFramesPaceSliderValue.toDouble()

    val rate = (high - low) / (highSlider - lowSlider)
    return Math.max(minFramesPace,
            Math.min(maxFramesPace,
                    Math.exp(low + rate * (highSlider - sliderValue - lowSlider)).toInt()))
}

/**
 * This is the inverse of the mapping above, so 7745 gives about 0.5. Paces outside 1000..60000
 * clamp to 0..1.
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
 * Seconds are truncated. Example: 65000 gives "1:05", and 3723000 gives "1:02:03".
 */
fun displayMilliseconds(milliseconds: Int): String {
    val hours = milliseconds / (60 * 60 * 1000)
    val minutes = (milliseconds - hours * (60 * 60 * 1000)) / (60 * 1000)
    val seconds = (milliseconds - hours * (60 * 60 * 1000) - minutes * (60 * 1000)) / 1000
    return "${if (hours > 0) "${hours}:" + String.format("%02d", minutes) else minutes}" + String.format(":%02d", seconds)
}

/**
 * Zero-padded to three digits, so 7 gives "007".
 */
internal fun displayFrames(frames: Int): String { return String.format("%03d", frames) }

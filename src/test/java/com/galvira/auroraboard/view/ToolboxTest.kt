/*
 * Robolectric tests for Toolbox and TimerView that advance the main looper by hand, so playback
 * and ticking are checked in virtual milliseconds. A fresh Toolbox gets a delegate that records
 * each callback as a string in a shared list, and assertions compare that list's exact order. Each
 * test starts with three frames at a 2000 ms pace.
 */
package com.galvira.auroraboard.view

import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.slider.Slider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ToolboxTest {

    private val toolbox = Toolbox(ContextThemeWrapper(RuntimeEnvironment.getApplication(),
            com.google.android.material.R.style.Theme_MaterialComponents_DayNight_NoActionBar), Robolectric.buildAttributeSet().build())
    private val events = mutableListOf<String>()

    init {
        toolbox.setDelegate(object : ToolboxDelegate {
            override fun onFrameChanged(frame: Int) { events.add("frame $frame") }
            override fun onFramesPaceChanged(framesPace: Int) { events.add("pace $framesPace") }
            override fun onToolboxUnitsChanged(units: ToolboxUnits) { events.add("units $units") }
        })
        toolbox.setFramesCount(3)
        // The first test expects these two setters to report nothing to the delegate, since its
        // list is still empty after playback starts.
        toolbox.setFramesPace(2000)
    }

    private fun row(index: Int) = toolbox.getChildAt(index) as ViewGroup
    private fun idle(milliseconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds))

    @Test
    fun playsOneFramePerPaceUntilTheLastFrameOrStop() {
        val play = row(1).getChildAt(1)
        play.performClick()
        // Nothing is reported before the full 2000 ms pace has passed.
        idle(1999)
        assertEquals(listOf<String>(), events)
        idle(1)
        idle(2000)
        // Frames 1 and 2 arrive at 2000 and 4000 ms; the extra 4000 ms add nothing because frame 2
        // is the last of three.
        idle(4000)
        assertEquals(listOf("frame 1", "frame 2"), events)

        // Play at the last frame starts over; stop() halts.
        play.performClick()
        // Starting from the last frame, these 2000 ms report frame 0 and then frame 1; after
        // stop() the next 4000 ms add nothing.
        idle(2000)
        toolbox.stop()
        idle(4000)
        assertEquals(listOf("frame 1", "frame 2", "frame 0", "frame 1"), events)
    }

    @Test
    fun aTapOnThePositionFlipsUnits() {
        val position = row(0).getChildAt(0) as TextView
        toolbox.setFrame(1)
        assertEquals("002", position.text.toString())
        position.performClick()
        // In time units frame 1 reads 0:02, since 1 × 2000 ms is two seconds.
        assertEquals("0:02", position.text.toString())
        position.performClick()
        assertEquals(listOf("units TIME", "units FRAMES"), events)
        assertEquals("002", position.text.toString())
    }

    @Test
    fun theTimerAdvancesAWholeTickEachTick() {
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val timer = TimerView(ContextThemeWrapper(activity, com.google.android.material.R.style.Theme_MaterialComponents_DayNight_NoActionBar),
                Robolectric.buildAttributeSet().build())
        activity.setContentView(timer)
        timer.runningTime = 1000
        timer.restart()
        repeat(3) { idle(15) }
        // Three 15 ms ticks give 45 ms, and 45 / 1000 ms of running time puts the slider at 0.045.
        assertEquals(0.045f, ((timer.getChildAt(0) as ViewGroup).getChildAt(1) as Slider).value)
    }
}

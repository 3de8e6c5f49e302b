package com.galvira.auroraboard.controller

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.galvira.auroraboard.CentralServerStandIn
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.SignUpDetails
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.view.ClimbView
import org.junit.Assert.assertTrue

/** Helpers of the climb-editing and circuit screen tests. */
internal object ClimbEditingTestSupport {

    /** A new user signed up and synced (catalogue, climbs) against the shared stand-in server. */
    fun signUpAndSync() {
        CentralServerStandIn.ensureRunning()
        val name = "u" + System.nanoTime() % 1_000_000_000
        AllServices.signUp(SignUpDetails(name, "$name@example.com", "secret-pass"))
        var synced = false
        AllServices.syncNow { synced = it }
        assertTrue(synced)
    }

    /** A tap on the board at (x, y) in board units (the 64 x 80 stand-in board, centred in the view). */
    fun SetClimbHoldsActivity.tap(x: Int, y: Int) {
        val view = findViewById<ClimbView>(R.id.climb)
        val scale = minOf(view.width / 64f, view.height / 80f)
        val px = (view.width - 64 * scale) / 2 + x * scale
        val py = (view.height - 80 * scale) / 2 + (80 - y) * scale
        view.tapAt(px, py)
    }

    /** A finger's tap at (x, y) in the view's own coordinates, passed on to the child there. */
    fun View.tapAt(x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0))
    }

    /** Runs the main looper until the screens' worker threads have posted what makes done() true. */
    fun waitUntil(done: () -> Boolean) = HomeTabs.waitFor("the screen", 20_000, done)
}

package com.galvira.auroraboard.controller

import android.os.Looper
import com.galvira.auroraboard.CentralServerStandIn
import com.galvira.auroraboard.model.SignUpDetails
import com.galvira.auroraboard.service.AllServices
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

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

    /** Runs the main looper until the screens' worker threads have posted what makes done() true. */
    fun waitUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
        }
    }
}

/*
 * Exercises the shared-preferences helpers on a "test" preferences file in Robolectric's
 * application. The session is saved, read and deleted; settings are kept per user with defaults;
 * other values are keyed by user and by wall or climb id, and saving null or deleting removes
 * them.
 */
package com.galvira.auroraboard.local

import android.content.Context
import com.galvira.auroraboard.model.ClimbFilter
import com.galvira.auroraboard.model.NotificationsFilter
import com.galvira.auroraboard.model.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalPreferencesTest {

    /**
     * Each test begins by reading absent values, so it relies on this file being empty when the
     * test starts.
     */
    private val sp = RuntimeEnvironment.getApplication().getSharedPreferences("test", Context.MODE_PRIVATE)

    @Test
    fun sessionIsKeptUntilDeleted() {
        assertNull(sharedPreferencesReadSession(sp))
        sharedPreferencesSaveSession(sp, Session(7, "token-7"))
        val session = sharedPreferencesReadSession(sp)!!
        assertEquals(7, session.userId)
        assertEquals("token-7", session.token)
        sharedPreferencesDeleteSession(sp)
        assertNull(sharedPreferencesReadSession(sp))
    }

    @Test
    fun settingsAreKeptPerUserWithTheirDefaults() {
        // A user with nothing saved gets the defaults: colour-blind mode off and auto-connect on.
        assertFalse(sharedPreferencesReadColorBlind(sp, 7))
        assertTrue(sharedPreferencesReadIsAutoConnect(sp, 7))
        sharedPreferencesSaveColorBlind(sp, 7, true)
        sharedPreferencesSaveIsAutoConnect(sp, 7, false)
        assertTrue(sharedPreferencesReadColorBlind(sp, 7))
        assertFalse(sharedPreferencesReadIsAutoConnect(sp, 7))
        // User 8 still gets the default, so settings are stored per user.
        assertTrue(sharedPreferencesReadIsAutoConnect(sp, 8))

        // Values saved first (angle, pace) come back under the ids given after them; nulls remove.
        sharedPreferencesSaveLocalAngle(sp, 25, 7, "w1")
        assertEquals(25, sharedPreferencesReadLocalAngle(sp, 7, "w1"))
        // Another wall id under the same user finds nothing.
        assertNull(sharedPreferencesReadLocalAngle(sp, 7, "w2"))
        // A pace of 0 is stored and read back as 0, not treated as absent.
        sharedPreferencesSaveFramesPace(sp, 0, 7, "c1")
        assertEquals(0, sharedPreferencesReadFramesPace(sp, 7, "c1"))
        sharedPreferencesDeleteFramesPace(sp, 7, "c1")
        assertNull(sharedPreferencesReadFramesPace(sp, 7, "c1"))
        sharedPreferencesSaveAutoDisconnectInterval(sp, 7, 300)
        assertEquals(300, sharedPreferencesReadAutoDisconnectInterval(sp, 7))
        // Saving null clears the interval.
        sharedPreferencesSaveAutoDisconnectInterval(sp, 7, null)
        assertNull(sharedPreferencesReadAutoDisconnectInterval(sp, 7))
        sharedPreferencesSaveLastViewedWallClimbUUID(sp, 7, "w1", "c1")
        assertEquals("c1", sharedPreferencesReadLastViewedWallClimbUUID(sp, 7, "w1"))
        sharedPreferencesSaveLastViewedWallClimbUUID(sp, 7, "w1", null)
        assertNull(sharedPreferencesReadLastViewedWallClimbUUID(sp, 7, "w1"))

        assertNull(sharedPreferencesReadWallClimbFilter(sp, 7, "w1"))
        // A filter with only its minimum difficulty changed is stored per user and wall, and reads
        // back with that value.
        sharedPreferencesSaveWallClimbFilter(sp, 7, "w1", ClimbFilter().newChangingMinDifficulty(16))
        assertEquals(16, sharedPreferencesReadWallClimbFilter(sp, 7, "w1")!!.minDifficulty)
        assertNull(sharedPreferencesReadWallClimbFilter(sp, 7, "w2"))
        sharedPreferencesSaveNotificationsFilter(sp, 7, NotificationsFilter(before = "2026-01-02"))
        // The notifications filter reads back with its before value, and after stays null.
        val filter = sharedPreferencesReadNotificationsFilter(sp, 7)!!
        assertEquals("2026-01-02", filter.before)
        assertNull(filter.after)
    }
}

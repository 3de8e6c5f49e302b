/*
 * Tests that wall saves drive the sync list and that the recently used walls cache in
 * SharedPreferences keeps a short list per user. Walls are first saved unsynced. Then one is
 * rejected and one is saved with created_at, and the test checks what is still sent. The cache
 * test fills past its limit and repeats an entry.
 */
package com.galvira.auroraboard.local

import android.content.Context
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.model.WallRejection
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WallSavesTest {

    /**
     * Every wall is user 7's, with no serial and no rejection. A null createdAt means it has not
     * been accepted yet.
     */
    private fun wall(uuid: String, createdAt: String? = null, setIds: Set<Int> = setOf(1, 2)) =
        Wall(uuid, 7, "Wall $uuid", 1, true, 40, 1, 1, 3, null, createdAt, null, setIds)

    @Test
    fun aRejectedOrAcceptedWallIsNotPushedAgain() {
        val helper = SQLiteDatabaseOpenHelper(RuntimeEnvironment.getApplication())
        val db = helper.writableDatabase
        try {
            sqliteSaveWall(db, wall("w1"))
            sqliteSaveWall(db, wall("w2"))
            // w3 is saved with its own set {3}, which the read on the next lines returns in place
            // of the default.
            sqliteSaveWall(db, wall("w3", setIds = setOf(3)))
            assertEquals(listOf("w1", "w2", "w3"), sqliteReadWallsForSync(db, 7).map { it.uuid }.sorted())
            assertEquals(setOf(3), sqliteReadWall(db, "w3")!!.holdSetIds)

            // Rejection code 2 on w1 and a created_at on w2 each take that wall off the sync list,
            // leaving only w3.
            sqliteUpdateWalls(db, listOf(WallRejection("w1", 2)))
            sqliteSaveWalls(db, listOf(wall("w2", createdAt = "2026-01-02 00:00:00.000000")))
            assertEquals(listOf("w3"), sqliteReadWallsForSync(db, 7).map { it.uuid })
            assertEquals(2, sqliteReadWall(db, "w1")!!.rejectionReasonCode)
        } finally {
            helper.close()
        }
    }

    @Test
    fun recentlyUsedWallsPutTheLatestFirstOnce() {
        val sp = RuntimeEnvironment.getApplication().getSharedPreferences("test", Context.MODE_PRIVATE)
        assertEquals(emptyList<Wall>(), sharedPreferencesReadRecentlyUsedWalls(sp, 7))
        // Twelve walls and then w5 again give ten entries, newest first. w5 moves to the front
        // instead of appearing twice, so the two oldest, w2 and w1, fall off.
        for (i in 1..12) sharedPreferencesCacheRecentlyUsedWall(sp, wall("w$i"), 7)
        sharedPreferencesCacheRecentlyUsedWall(sp, wall("w5"), 7)
        val walls = sharedPreferencesReadRecentlyUsedWalls(sp, 7)
        assertEquals(listOf("w5", "w12", "w11", "w10", "w9", "w8", "w7", "w6", "w4", "w3"), walls.map { it.uuid })
        assertEquals(setOf(1, 2), walls[0].holdSetIds)
        // Entries are kept per user, so user 8 sees none of user 7's walls.
        assertEquals(emptyList<Wall>(), sharedPreferencesReadRecentlyUsedWalls(sp, 8))
    }
}

/*
 * Tests the local SQLite wall reads under Robolectric. It saves five walls through sqliteSaveWalls
 * and marks one as expunged with a raw insert. It then reads single walls, the walls listed for
 * user 7 and the walls due for sync. The helper is closed in finally, so the database is released
 * even when an assertion fails.
 */
package com.galvira.auroraboard.local

import com.galvira.auroraboard.model.Wall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SQLiteReadWallsTest {

    @Test
    fun listedSyncAndSingleWallReads() {
        val helper = SQLiteDatabaseOpenHelper(RuntimeEnvironment.getApplication())
        val db = helper.writableDatabase
        try {
            // All walls share product, layout, size, hsm and serial "SN1". Only the uuid, name,
            // user, created_at, rejection code and hold sets vary, so each row differs just where
            // a read filters on it.
            fun wall(uuid: String, name: String, userId: Int = 7, createdAt: String? = null, rejection: Int? = null,
                     sets: Set<Int> = setOf(3, 7)) =
                Wall(uuid, userId, name, 1, true, 40, 1, 1, 3, "SN1", createdAt, rejection, sets)
            sqliteSaveWalls(db, listOf(
                wall("w1", "Garage"), wall("w2", "Attic", createdAt = "2026-01-01", sets = setOf()),
                wall("w3", "Barn", rejection = 2), wall("w4", "Cellar"), wall("w5", "Other", userId = 8)))
            // The row holds w4's uuid and two null columns. w4 still comes back from the sync read
            // below, so only the listed read looks at expungements.
            db.execSQL("INSERT INTO wall_expungements VALUES (?, ?, ?)", arrayOf("w4", null, null))

            val w1 = sqliteReadWall(db, "w1")!!
            assertEquals(setOf(3, 7), w1.holdSetIds)
            assertEquals("SN1", w1.serialNumber)
            // A wall saved with no sets reads back as an empty set, not null.
            assertEquals(setOf<Int>(), sqliteReadWall(db, "w2")!!.holdSetIds)
            assertNull(sqliteReadWall(db, "missing"))
            // Expunged and other users' walls are left out; names in order.
            assertEquals(listOf("Attic", "Barn", "Garage"), sqliteReadListedWalls(db, 7).map { it.name })
            // Synced (created_at set) and rejected walls are not sent again.
            assertEquals(setOf("w1", "w4"), sqliteReadWallsForSync(db, 7).map { it.uuid }.toSet())
        } finally {
            helper.close()
        }
    }
}

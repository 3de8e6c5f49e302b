/*
 * Tests the reads that match a wall against the board that fillBoard writes. These are the
 * nearest-placement lookup, the check of whether a wall can show a climb, and building walls to
 * show a climb. Each test body runs inside withBoard on a freshly filled database.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.Climb
import com.galvira.auroraboard.model.Wall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Reads that take or give a Wall, on the board of fillBoard (SQLiteReadCatalogueTest.kt). */
@RunWith(RobolectricTestRunner::class)
class SQLiteWallFitTest {

    /**
     * Fills the board once, then hands the same helper's writable database to the block. The
     * helper is closed in finally even if an assertion throws.
     */
    private fun withBoard(block: (SQLiteDatabase) -> Unit) {
        val helper = SQLiteDatabaseOpenHelper(RuntimeEnvironment.getApplication())
        try {
            fillBoard(helper.writableDatabase)
            block(helper.writableDatabase)
        } finally {
            helper.close()
        }
    }

    /**
     * The defaults are layout 1, size 1, hsm 3 and sets {1, 2}, a wall that fits climb(3). Each
     * failing case below changes exactly one of them.
     */
    private fun wall(layoutId: Int = 1, productSizeId: Int = 1, hsm: Int = 3, holdSetIds: Set<Int> = setOf(1, 2)) =
        Wall("w", 7, "Home", 1, true, 40, layoutId, productSizeId, hsm, null, null, null, holdSetIds)

    /**
     * Only hsm varies. The climb sits on layout 1 within edges 8..56 by 8..24 and has no
     * placements.
     */
    private fun climb(hsm: Int) = Climb(uuid = "c1", layoutId = 1, setterId = 7, setterUsername = "alex",
        name = "Warm Up", description = "", hsm = hsm, edgeLeft = 8, edgeRight = 56, edgeBottom = 8, edgeTop = 24,
        framesCount = 2, framesPace = 1000, placements = setOf(), isDraft = false, isListed = true, createdAt = "")

    @Test
    fun closestPlacementIsTheNearestHoleOfTheWallsSets() = withBoard { db ->
        assertEquals(104, sqliteReadClosestPlacement(db, wall(), null, 50f, 10f)?.id)
        // With only set 1 the nearest hole moves from 104 to 101, so hole 104 lies outside set 1
        // and the search keeps to the wall's sets.
        assertEquals(101, sqliteReadClosestPlacement(db, wall(holdSetIds = setOf(1)), null, 50f, 10f)?.id)
        // Passing 3 instead of null narrows the result to 105, and 9 below leaves no placement at
        // all, giving null.
        assertEquals(105, sqliteReadClosestPlacement(db, wall(), 3, 50f, 10f)?.id)
        assertNull(sqliteReadClosestPlacement(db, wall(), 9, 50f, 10f))
    }

    @Test
    fun wallsShowOnlyClimbsThatFit() = withBoard { db ->
        assertTrue(sqliteCanWallDisplayClimb(db, wall(), climb(3)))
        // Each of these three walls differs from the fitting default in one field only: hsm,
        // product size or layout. Any one of them alone is enough to hide the climb.
        assertFalse(sqliteCanWallDisplayClimb(db, wall(hsm = 1), climb(3)))
        assertFalse(sqliteCanWallDisplayClimb(db, wall(productSizeId = 3), climb(3)))
        assertFalse(sqliteCanWallDisplayClimb(db, wall(layoutId = 2), climb(3)))

        // Of the listed sizes 1 and 3 only size 1 holds the climb; it gets the sets listed there.
        val walls = sqliteSynthesizeWallsToDisplay(db, climb(3), 7)
        assertEquals(listOf(1), walls.map { it.productSizeId })
        assertEquals(setOf(1, 2), walls[0].holdSetIds)
        // The built wall takes the climb's hsm 3 and the sets listed on size 1.
        assertEquals(3, walls[0].hsm)
        // The single-wall read gives the same uuid as the first wall of the list, so the built
        // uuid is stable from call to call.
        assertEquals(walls[0].uuid, sqliteSynthesizeWallToDisplay(db, climb(3), 7)?.uuid)
        // The Feet set (hsm 4) is not listed on any size.
        assertNull(sqliteSynthesizeWallToDisplay(db, climb(4), 7))
    }
}

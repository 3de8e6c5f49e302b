/*
 * Checks the catalogue reads against the small board that fillBoard inserts. The tests cover null
 * or empty results for unknown keys, listed-only reads, hold set and image reads, and how climb
 * placements resolve to hole coordinates, mirrored holes, LED positions and role colours. Each
 * test runs inside withBoard, which opens a helper, fills the board and closes the helper even
 * when an assertion fails.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * A small board: product 1 with listed size 1 (0..64 x 0..80), small listed size 3 (0..30 x
 * 0..40) and unlisted size 2; mirrored layout 1 and unlisted layout 2; holes 1 and 4 mirror each
 * other (group 1), hole 5 has no mirror; LEDs on size 1 for holes 1 and 4 only; climb "c1" on
 * layout 1 (hsm 3, edges 8..56 x 8..24) with frame 0 = placements 101, 105 and frame 1 = 104.
 */
internal fun fillBoard(db: SQLiteDatabase) {
    // Inserts one row by column position, binding each value to a ?, so every call lists all of
    // the table's columns in order.
    fun row(table: String, vararg values: Any?) =
        db.execSQL("INSERT INTO $table VALUES (${values.joinToString(", ") { "?" }})", values)
    row("products", 1, "Board", 2, 30, 1)
    row("product_sizes", 1, 1, 0, 64, 0, 80, "Big", "", "ps/1.png", 1)
    row("product_sizes", 2, 1, 0, 64, 0, 80, "Old", "", "ps/2.png", 0)
    row("product_sizes", 3, 1, 0, 30, 0, 40, "Small", "", "ps/3.png", 1)
    for (angle in listOf(40, 20)) row("products_angles", 1, angle, 1)
    row("products_angles", 1, 70, 0)
    row("layouts", 1, 1, "Original", 1, 1)
    row("layouts", 2, 1, "Retired", 0, 0)
    row("holes", 1, 1, 8, 8, 4, 1)
    row("holes", 4, 1, 56, 8, 1, 1)
    row("holes", 5, 1, 8, 24, null, 3)
    row("leds", 1, 1, 1, 0)
    row("leds", 4, 1, 4, 3)
    // Sets 1, 2 and 3 carry hsm 1, 2 and 4, and the hsm read for sets 1 and 3 gives 1 + 4 = 5.
    row("sets", 1, "Bolt Ons", 1)
    row("sets", 2, "Screw Ons", 2)
    row("sets", 3, "Feet", 4)
    row("product_sizes_layouts_sets", 1, 1, 1, 1, "psls/1.png", 1)
    row("product_sizes_layouts_sets", 2, 1, 1, 2, "psls/2.png", 1)
    row("product_sizes_layouts_sets", 3, 1, 1, 3, "psls/3.png", 0)
    row("product_sizes_layouts_sets", 4, 3, 1, 1, "psls/1.png", 1)
    row("placements", 101, 1, 1, 1, 12)
    row("placements", 104, 1, 4, 2, 12)
    row("placements", 105, 1, 5, 1, 13)
    row("placement_roles", 12, 1, "Start", "00FF00", "00DD00", 1)
    row("placement_roles", 13, 1, "Middle", "00FFFF", "00BBFF", 2)
    row("climbs", "c1", 1, 7, "alex", "Warm Up", "", 3, 8, 56, 8, 24, 2, 1000, 0, 1, "2025-03-01 10:00:00")
    row("climbs_placements", "c1", 101, 12, 0)
    row("climbs_placements", "c1", 105, 13, 0)
    row("climbs_placements", "c1", 104, 13, 1)
}

@RunWith(RobolectricTestRunner::class)
class SQLiteReadCatalogueTest {

    private fun withBoard(block: (SQLiteDatabase) -> Unit) {
        val helper = SQLiteDatabaseOpenHelper(RuntimeEnvironment.getApplication())
        try {
            fillBoard(helper.writableDatabase)
            // The second writableDatabase call returns the database the helper already opened, so
            // the block sees the filled board.
            block(helper.writableDatabase)
        } finally {
            helper.close()
        }
    }

    @Test
    fun missingRowsReadAsNullOrEmpty() = withBoard { db ->
        assertNull(sqliteReadProduct(db, 9))
        assertNull(sqliteReadProductSize(db, 9))
        assertNull(sqliteReadLayout(db, 9))
        assertNull(sqliteReadHole(db, 9))
        assertNull(sqliteReadLed(db, 3, 1))
        assertNull(sqliteReadPlacement(db, 9))
        assertNull(sqliteReadPlacementRole(db, 9))
        assertNull(sqliteReadDifficultyGrade(db, 99))
        assertNull(sqliteReadAttempt(db, 9))
        assertNull(sqliteReadKit(db, "none"))
        // List reads give an empty list, not null, when nothing matches.
        assertTrue(sqliteReadAngles(db, 9).isEmpty())
        assertTrue(sqliteReadListedAnglesForClimb(db, "none").isEmpty())
        assertTrue(sqliteReadProductSizeLayoutHoldSets(db, 2, 1).isEmpty())
        // c1 has only frames 0 and 1, so frame 5 yields nothing.
        assertTrue(sqliteReadClimbPlacementMinimalData(db, "c1", 1, false, 5).isEmpty())
        // An empty set of hold sets gives hsm 0.
        assertEquals(0, sqliteReadHSM(db, setOf()))
    }

    @Test
    fun listedReadsLeaveOutUnlistedRows() = withBoard { db ->
        assertEquals(listOf(20, 40, 70), sqliteReadAngles(db, 1))
        // The read above includes the unlisted angle 70 and sorts ascending even though 40 was
        // inserted before 20; this listed read for c1 drops 70.
        assertEquals(listOf(20, 40), sqliteReadListedAnglesForClimb(db, "c1"))
        // Size 2 is unlisted, and layout 2 below is unlisted in the same way.
        assertEquals(listOf(1, 3), sqliteReadListedProductSizes(db, 1).map { it.id })
        assertEquals(listOf(1), sqliteReadListedLayouts(db).map { it.id })
        // Set 3 is left out because its row for size 1 and layout 1 is unlisted, while the
        // unfiltered read below returns it.
        assertEquals(listOf(1, 2), sqliteReadListedHoldSets(db, 1, 1).map { it.id })
        // After grade 10 is unlisted, the full read still returns all 18 rows, while the listed
        // read starts at 11.
        db.execSQL("UPDATE difficulty_grades SET is_listed = 0 WHERE difficulty = ?", arrayOf("10"))
        assertEquals(18, sqliteReadDifficultyGrades(db).size)
        assertEquals(11, sqliteReadListedDifficultyGrades(db).first().difficulty)
    }

    @Test
    fun holdSetAndImageReadsCombineRows() = withBoard { db ->
        assertEquals(5, sqliteReadHSM(db, setOf(1, 3)))
        // The sets come back in a fixed order, not in the requested order of 3 then 1.
        assertEquals(listOf("Bolt Ons", "Feet"), sqliteReadHoldSets(db, listOf(3, 1)).map { it.name })
        assertEquals(listOf(1, 2, 3), sqliteReadProductSizeLayoutHoldSets(db, 1, 1).map { it.setId })
        assertEquals(setOf("ps/1.png", "ps/2.png", "ps/3.png", "psls/1.png", "psls/2.png", "psls/3.png"),
            sqliteReadImageFilenames(db).toSet())
        // psls/1.png is used by two rows yet the list has six entries, so each filename appears
        // once; images of unlisted rows are included.
        assertEquals(6, sqliteReadImageFilenames(db).size)
    }

    @Test
    fun placementReadsFollowHolesMirrorsAndLeds() = withBoard { db ->
        fun frame0(isMirror: Boolean) = sqliteReadClimbPlacementMinimalData(db, "c1", 1, isMirror, 0)
            .map { listOf(it.placementId, it.x, it.y, it.position, it.screenColor) }
        // 101 sits on hole 1 at (8, 8) with LED 0 and role 12's colour, while 105 sits on hole 5,
        // which has no LED here, so its position is null.
        assertEquals(listOf(listOf(101, 8, 8, 0, "00DD00"), listOf(105, 8, 24, null, "00BBFF")), frame0(false))
        // Mirrored, placement 101 shows at hole 4 with its LED; hole 5 has no mirror and stays.
        assertEquals(listOf(listOf(101, 56, 8, 3, "00DD00"), listOf(105, 8, 24, null, "00BBFF")), frame0(true))
        assertEquals(listOf(104), sqliteReadClimbPlacementMinimalData(db, "c1", 1, false, 1).map { it.placementId })

        // The placements map to holes 1 (8, 8), 4 (56, 8) and 5 (8, 24), which gives x from 8 to
        // 56 and y from 8 to 24.
        val edges = sqliteReadEdges(db, listOf(101, 104, 105))
        assertEquals(listOf(8, 56, 8, 24), listOf(edges.edgeLeft, edges.edgeRight, edges.edgeBottom, edges.edgeTop))
    }
}

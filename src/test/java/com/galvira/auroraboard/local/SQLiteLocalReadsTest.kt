/*
 * Tests the reads for single climbs, climb stats, ascents, circuits, users, tags and pending wall
 * expungements. Each test inserts rows straight into the tables and checks what each read returns,
 * including null or empty answers for missing keys. Every test gets a fresh helper from the
 * instance fields and closes it afterwards.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.ClimbType
import com.galvira.auroraboard.model.WhichAscents
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SQLiteLocalReadsTest {
    private val helper = SQLiteDatabaseOpenHelper(RuntimeEnvironment.getApplication())
    private val db: SQLiteDatabase = helper.writableDatabase

    @After
    fun close() = helper.close()

    /**
     * Inserts one full row by position, binding each value to its own ?; the values must match the
     * table's column count and order.
     */
    private fun insert(table: String, vararg values: Any?) =
        db.execSQL("INSERT INTO $table VALUES (${values.joinToString(", ") { "?" }})", values)

    private fun climb(uuid: String, name: String, framesCount: Int) =
        insert("climbs", uuid, 1, 7, "setter", name, "", 1, 0, 100, 0, 150, framesCount, 0, 0, 1, "2026-01-01")

    @Test
    fun climbWithPlacementsAndMissingRows() {
        climb("c1", "Arete", 2)
        insert("climbs_placements", "c1", 12, 3, 1)
        insert("climbs_placements", "c1", 11, 2, 0)
        // This placement belongs to another climb and must not show up in c1's read.
        insert("climbs_placements", "other", 11, 2, 0)
        val climb = sqliteReadClimb(db, "c1")!!
        // Placements come back as 11 at frame 0, then 12 at frame 1, whatever order they were
        // inserted in.
        assertEquals(listOf(11 to 0, 12 to 1), climb.placements.map { it.placementId to it.frame })
        // With a frames count of 2, c1 reads as a route.
        assertEquals(ClimbType.Route, sqliteReadClimbType(db, "c1"))
        // The name check skips the climb with the given uuid: from c2 the name held by c1 counts
        // as taken, but from c1 itself it does not.
        assertTrue(sqliteReadClimbExistsWithName(db, "Arete", "c2"))
        assertFalse(sqliteReadClimbExistsWithName(db, "Arete", "c1"))
        // The callers test for null (name shown as "", type and climb absent).
        assertNull(sqliteReadClimb(db, "missing"))
        assertNull(sqliteReadClimbName(db, "missing"))
        assertNull(sqliteReadClimbType(db, "missing"))
    }

    @Test
    fun closestClimbStatAndAscensionistCount() {
        insert("climb_stats", "c1", 20, 16.2, null, 16.0, 2.5, 4)
        insert("climb_stats", "c1", 40, null, null, 0.0, 0.0, 1)
        insert("climb_stats", "c1", 50, 18.0, 18.0, 18.1, 3.0, 2)
        // The exact read gives the ungraded row at 40; the closest read passes over it.
        assertNull(sqliteReadClimbStat(db, "c1", 40)!!.displayDifficulty)
        // From 40 the nearest graded rows are 50, 10 away, and 20, 20 away, so 50 wins.
        assertEquals(50, sqliteReadClosestClimbStat(db, "c1", 40)!!.angle)
        // From 35, rows 20 and 50 are both 15 away, and the read settles the tie on 20.
        assertEquals(20, sqliteReadClosestClimbStat(db, "c1", 35)!!.angle)
        assertEquals(listOf(20, 40, 50), sqliteReadClimbStats(db, "c1").map { it.angle })
        assertNull(sqliteReadClosestClimbStat(db, "c2", 40))
        assertNull(sqliteReadClimbStat(db, "c1", 45))

        // With no cache row the count is the sum over all angles: 4 + 1 + 2 = 7.
        assertEquals(7, sqliteReadClimbAscensionistCount(db, "c1"))
        insert("climb_cache_fields", "c1", 17.0, 2.8, 5)
        // Once a climb_cache_fields row exists, its count of 5 is used instead of the sum.
        assertEquals(5, sqliteReadClimbAscensionistCount(db, "c1"))
        assertEquals(0, sqliteReadClimbAscensionistCount(db, "c2"))
    }

    @Test
    fun whichAscents() {
        fun save(uuid: String, isMirror: Boolean, userId: Int = 7, angle: Int = 40) = sqliteSaveAscents2(db, JSONArray(
            """[{"uuid": "$uuid", "climb_uuid": "c1", "angle": $angle, "is_mirror": $isMirror, "user_id": $userId,
            "attempt_id": 1, "quality": 3, "difficulty": 16, "comment": "", "climbed_at": "2026-01-02 10:00:00",
            "created_at": "2026-01-02 10:00:01", "is_listed": true}]"""))
        save("a0", isMirror = false, userId = 8)
        save("a1", isMirror = true, angle = 45)
        // Neither a0, by another user, nor a1, at angle 45, counts for user 7 at angle 40.
        assertEquals(WhichAscents.NONE, sqliteReadWhichAscents(db, 7, "c1", 40))
        save("a2", isMirror = false)
        save("a3", isMirror = false)
        assertEquals(WhichAscents.REGULAR, sqliteReadWhichAscents(db, 7, "c1", 40))
        assertEquals(WhichAscents.MIRROR, sqliteReadWhichAscents(db, 7, "c1", 45))
        save("a4", isMirror = true)
        assertEquals(WhichAscents.BOTH, sqliteReadWhichAscents(db, 7, "c1", 40))
    }

    @Test
    fun circuitsOfAUserAndOfAClimb() {
        insert("circuits", "u1", 7, "Warmups", "", "ff0000", 1, 1, "2026-01-01")
        insert("circuits", "u2", 7, "Projects", "mine", "00ff00", 0, 1, "2026-01-01")
        insert("circuits", "u3", 7, "Dropped", "", "0000ff", 1, 0, "2026-01-01")
        insert("circuits", "u4", 8, "Others", "", "000000", 1, 1, "2026-01-01")
        insert("circuits_climbs", "u1", "c2", 1)
        insert("circuits_climbs", "u1", "c1", 0)
        for (circuit in listOf("u3", "u4")) insert("circuits_climbs", circuit, "c1", 0)

        // User 7's listed circuits come back sorted by name: the unlisted u3 is left out, while
        // the private u2 still shows.
        assertEquals(listOf("Projects", "Warmups"), sqliteReadCircuitDetails(db, 7).map { it.name })
        // Only u1 holds c1 among user 7's listed circuits, because u3 is unlisted and u4 belongs
        // to user 8.
        assertEquals(listOf("u1"), sqliteReadCircuitDetails(db, 7, "c1").map { it.uuid })
        // Climb uuids follow the position column: c1 at 0 comes before c2 at 1.
        assertEquals(listOf("c1", "c2"), sqliteReadCircuit(db, 7, "u1")!!.climbUUIDs)
        // Another user's circuit is a local miss, which sends the caller to the server.
        assertNull(sqliteReadCircuit(db, 7, "u4"))
    }

    @Test
    fun userTagsAndWallExpungementsToSync() {
        insert("users", 7, "ann", """["benchmark","delist_climb"]""")
        insert("users", 8, "bob", null)
        assertEquals(listOf("benchmark", "delist_climb"), sqliteReadUser(db, 7)!!.permissions)
        // A NULL permissions column reads as an empty list, while a missing user reads as null.
        assertEquals(listOf<String>(), sqliteReadUser(db, 8)!!.permissions)
        assertNull(sqliteReadUser(db, 9))

        insert("tags", "c1", 7, "~flag", 1)
        insert("tags", "c1", 7, "~block", 0)
        assertTrue(sqliteReadEntityHasTagWithName(db, "c1", 7, "~flag"))
        // A tag counts only when it is listed and set by the same user on the same entity.
        assertFalse(sqliteReadEntityHasTagWithName(db, "c1", 7, "~block"))
        assertFalse(sqliteReadEntityHasTagWithName(db, "c1", 8, "~flag"))

        // The expungement rows hold no user, so these walls supply the owner that the read filters
        // on.
        for ((uuid, userId) in listOf("w1" to 7, "w2" to 7, "w3" to 7, "w4" to 8)) {
            insert("walls", uuid, userId, uuid, 1, 0, 40, 1, 1, 1, null, "2026-01-01", null)
        }
        insert("wall_expungements", "w1", null, null)
        insert("wall_expungements", "w2", "2026-01-02", null)
        insert("wall_expungements", "w3", null, 2)
        insert("wall_expungements", "w4", null, null)
        // w2 is already accepted, w3 rejected and w4 owned by user 8, which leaves only w1 to
        // send.
        assertEquals(listOf("w1"), sqliteReadWallExpungementsForSync(db, 7).map { it.wallUUID })
    }
}

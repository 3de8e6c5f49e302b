/*
 * Runs a few saves and reads against the schema the helper creates, to check that column types and
 * built-in rows behave as the local queries need. The helper is closed in finally even when an
 * assertion fails.
 */
package com.galvira.auroraboard.local

import android.database.DatabaseUtils
import com.galvira.auroraboard.model.BetaLink
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SQLiteDatabaseOpenHelperTest {

    @Test
    fun givenSavesAndReadsRunAgainstTheSchema() {
        val helper = SQLiteDatabaseOpenHelper(RuntimeEnvironment.getApplication())
        val db = helper.writableDatabase
        try {
            fun ascent(uuid: String, difficulty: Int, listed: Boolean) = """{"uuid": "$uuid", "climb_uuid": "c1",
                "angle": 40, "is_mirror": false, "user_id": 7, "attempt_id": 1, "quality": 3, "difficulty": $difficulty,
                "comment": "", "climbed_at": "2026-01-02 10:00:00", "created_at": "2026-01-02 10:00:01", "is_listed": $listed}"""
            // a1 starts at difficulty 8 and a2 at 16. After the next save a1 is 16 and a2 is gone,
            // which leaves one row that meets difficulty >= 9.
            sqliteSaveAscents2(db, JSONArray("[${ascent("a1", 8, true)}, ${ascent("a2", 16, true)}]"))
            // Saving a uuid again replaces its row; an unlisted one deletes it.
            sqliteSaveAscents2(db, JSONArray("[${ascent("a1", 16, true)}, ${ascent("a2", 16, false)}]"))
            // Bound text compares as a number: "9" < 16 only with a numeric column.
            assertEquals(1L, DatabaseUtils.longForQuery(db,
                "SELECT count(*) FROM ascents WHERE difficulty >= ? AND angle = ?", arrayOf("9", "40")))

            sqliteSaveBetaLinks(db, listOf(
                BetaLink("c1", "https://l/1", null, 40, null, true, "2026-01-01"),
                BetaLink("c1", "https://l/2", "someone", null, null, true, "2026-01-02")))
            // Saving link 1 again as unlisted removes it, so the read returns only link 2.
            sqliteSaveBetaLinks(db, listOf(BetaLink("c1", "https://l/1", null, 40, null, false, "2026-01-01")))
            assertEquals(listOf("https://l/2"), sqliteReadBetaLinks(db, "c1").map { it.link })

            // No grades are inserted here: the rows in difficulty_grades come with the schema.
            assertEquals("V6/7a", DatabaseUtils.stringForQuery(db,
                "SELECT boulder_name || '/' || route_name FROM difficulty_grades WHERE difficulty = ?", arrayOf("16")))
        } finally {
            helper.close()
        }
    }
}

/*
 * Checks the climb list, count, single summary and setter reads against one wall for user 7 at
 * angle 40. fill() runs before each test and inserts the wall's product size and layout, four
 * climbs the wall shows, five that the default listing leaves out, and stats at fixed angles.
 * list() and count() spell out every filter with defaults that let climbs through, so each
 * assertion changes only the arguments it names and compares uuids in result order. Later tests
 * add ascents, bids, tags, beta links and circuits on top of this base.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.BetaLink
import com.galvira.auroraboard.model.Wall
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SQLiteReadClimbSummariesTest {
    private val helper = SQLiteDatabaseOpenHelper(RuntimeEnvironment.getApplication())
    private val db: SQLiteDatabase = helper.writableDatabase
    // Product size 1 spans 0..100 x 0..152; the wall's hold sets make hsm 3.
    private val wall = Wall("w1", 7, "Home", 1, false, 40, 1, 1, 3, null, null, null, setOf(1, 2))

    private fun insert(table: String, vararg values: Any?) =
        db.execSQL("INSERT INTO $table VALUES (${values.joinToString(", ") { "?" }})", values)

    /**
     * Builds a climb with edge_left 1 and edge_bottom 4 fixed; the defaults fit inside the 0..100
     * x 0..152 size, so each climb differs only in what its arguments name.
     */
    private fun climb(uuid: String, createdAt: String, name: String = uuid, setterId: Int = 8, layoutId: Int = 1,
                      hsm: Int = 1, edgeRight: Int = 99, edgeTop: Int = 148, framesCount: Int = 1,
                      isDraft: Int = 0, isListed: Int = 1) =
        insert("climbs", uuid, layoutId, setterId, "s$setterId", name, "", hsm, 1, edgeRight, 4, edgeTop,
            framesCount, 0, isDraft, isListed, createdAt)

    @Before
    fun fill() {
        insert("product_sizes", 1, 1, 0, 100, 0, 152, "12x12", "", "12x12.png", 1)
        insert("layouts", 1, 1, "Original", 0, 1)
        // These four are shown by default: a; b, a route with two frames; c, short with top edge
        // 50; and f, user 7's own draft.
        climb("a", "2026-01-01")
        climb("b", "2026-01-03", name = "Arete", framesCount = 2)
        climb("c", "2026-01-02", edgeTop = 50)
        climb("f", "2026-01-04", setterId = 7, isDraft = 1)
        // Never shown on this wall: hsm not a subset, edge on the border, another user's draft,
        // another layout; and one unlisted climb.
        climb("d", "2026-01-05", hsm = 4)
        climb("e", "2026-01-05", edgeRight = 100)
        climb("g", "2026-01-05", isDraft = 1)
        climb("h", "2026-01-05", layoutId = 2)
        climb("i", "2026-01-05", isListed = 0)
        // Only a and b have stats at the wall's angle 40, and only b has a benchmark difficulty;
        // c's single stat is at 30.
        insert("climb_stats", "a", 40, 16.0, null, 16.2, 3.0, 10)
        insert("climb_stats", "b", 40, 20.0, 20.0, 19.6, 2.0, 3)
        insert("climb_stats", "c", 30, 12.0, null, 12.0, 1.0, 1)
    }

    @After
    fun close() = helper.close()

    /**
     * Every filter defaults to letting climbs through, and the results are reduced to uuids in
     * their order.
     */
    private fun list(sort: String = "newest", listed: Boolean = true, climbName: String? = null,
                     setterName: String? = null, difficultyMin: Int? = null, difficultyMax: Int? = null,
                     boulders: Boolean = true, routes: Boolean = true, establisheds: Boolean = true,
                     projects: Boolean = true, drafts: Boolean = true, climbed: Boolean = true,
                     attempted: Boolean = true, unattempted: Boolean = true, requireLike: Boolean = false,
                     includeBlocked: Boolean = true, requireBetaLinks: Boolean = false, requireTall: Boolean = false,
                     requireBenchmark: Boolean = false, anyOf: List<String> = listOf(), allOf: List<String> = listOf(),
                     noneOf: List<String> = listOf(), limit: Int = 50, offset: Int = 0, displayBids: Boolean = true) =
        sqliteReadClimbSummaries(db, userID = 7, wall = wall, angle = 40, listed = listed, climbName = climbName,
            setterName = setterName, difficultyMin = difficultyMin, difficultyMax = difficultyMax,
            includeBoulders = boulders, includeRoutes = routes, includeEstablisheds = establisheds,
            includeProjects = projects, includeDrafts = drafts, includeClimbedClimbs = climbed,
            includeAttemptedClimbs = attempted, includeUnattemptedClimbs = unattempted, requireLike = requireLike,
            includeBlocked = includeBlocked, requireBetaLinks = requireBetaLinks, requireTall = requireTall,
            requireBenchmark = requireBenchmark, anyOfCircuitUUIDs = anyOf, allOfCircuitUUIDs = allOf,
            noneOfCircuitUUIDs = noneOf, sort = sort, limit = limit, offset = offset, displayBids = displayBids,
        ).map { it.uuid }

    private fun count(anyOf: List<String> = listOf()) =
        sqliteReadClimbsCount(db, userID = 7, wall = wall, angle = 40, listed = true, climbName = null,
            setterName = null, difficultyMin = null, difficultyMax = null, includeBoulders = true,
            includeRoutes = true, includeEstablisheds = true, includeProjects = true, includeDrafts = true,
            includeClimbedClimbs = true, includeAttemptedClimbs = true, includeUnattemptedClimbs = true,
            requireLike = false, includeBlocked = true, requireBetaLinks = false, requireTall = false,
            requireBenchmark = false, anyOfCircuitUUIDs = anyOf, allOfCircuitUUIDs = listOf(),
            noneOfCircuitUUIDs = listOf(), displayBids = true)

    @Test
    fun sortsAndPaging() {
        // Newest first by created_at gives f, b, c, a, and oldest reverses it.
        assertEquals(listOf("f", "b", "c", "a"), list())
        assertEquals(listOf("a", "c", "b", "f"), list(sort = "oldest"))
        // Ungraded climbs (no stat at 40) go last, newest first among them.
        assertEquals(listOf("b", "a", "f", "c"), list(sort = "hardest"))
        // Graded climbs run from a at 16.0 to b at 20.0, and the ungraded f and c still come last,
        // newest first.
        assertEquals(listOf("a", "b", "f", "c"), list(sort = "easiest"))
        insert("climb_random_positions", "a", 2)
        insert("climb_random_positions", "b", 1)
        insert("climb_random_positions", "c", 3)
        // f has no random position yet comes first, ahead of b (1), a (2) and c (3).
        assertEquals(listOf("f", "b", "a", "c"), list(sort = "random"))
        // Offset 1 skips f in the newest order, and limit 2 keeps b and c.
        assertEquals(listOf("b", "c"), list(limit = 2, offset = 1))
        // The count uses the same filters without sort or paging, so it matches the four climbs
        // shown.
        assertEquals(4, count())
        assertEquals("Arete", sqliteReadClimbSummary(db, "b")!!.name)
        assertNull(sqliteReadClimbSummary(db, "missing"))
    }

    @Test
    fun filtersOfTheClimbRow() {
        // listed = false drops the listed filter rather than asking only for unlisted climbs, so
        // the unlisted i joins the other four.
        assertEquals(listOf("i", "f", "b", "c", "a"), list(listed = false))
        // b, with two frames, is the only route.
        assertEquals(listOf("f", "c", "a"), list(routes = false))
        assertEquals(listOf("b"), list(boulders = false))
        // c counts as a project because its only stat is at 30, not at the wall's angle; a and b,
        // with stats at 40, are established, and f is a draft.
        assertEquals(listOf("b", "a"), list(projects = false, drafts = false))
        assertEquals(listOf("c"), list(establisheds = false, drafts = false))
        assertEquals(listOf("f"), list(establisheds = false, projects = false))
        // Climbs without a stat at the angle pass both difficulty bounds.
        assertEquals(listOf("f", "b", "c"), list(difficultyMin = 17))
        // b's 20.0 is above 17 while a's 16.0 passes, and f and c have no stat at 40.
        assertEquals(listOf("f", "c", "a"), list(difficultyMax = 17))
        // The name filter matches "ret" inside a longer name.
        assertEquals(listOf("b"), list(climbName = "ret"))
        assertEquals(listOf("f"), list(setterName = "s7"))
        assertEquals(listOf("b"), list(requireBenchmark = true))
        // At least 152 - 0 - 12 = 140 high: c (4..50) is too short.
        assertEquals(listOf("f", "b", "a"), list(requireTall = true))
    }

    @Test
    fun filtersOfAscentsTagsLinksAndCircuits() {
        fun entry(uuid: String, climbUUID: String, angle: Int) = """{"uuid": "$uuid", "climb_uuid": "$climbUUID",
            "angle": $angle, "is_mirror": false, "user_id": 7, "attempt_id": 1, "quality": 3, "difficulty": 16,
            "comment": "", "climbed_at": "2026-01-06 10:00:00", "created_at": "2026-01-06 10:00:01", "is_listed": true}"""
        // a gets two ascents at 40 and b one at 45, and c gets a bid at 40.
        sqliteSaveAscents2(db, JSONArray("[${entry("x1", "a", 40)}, ${entry("x2", "a", 40)}, ${entry("x3", "b", 45)}]"))
        sqliteSaveBids(db, JSONArray("[${entry("y1", "c", 40)}]"))
        // Only a counts as climbed, because b's ascent is at 45, not 40.
        assertEquals(listOf("a"), list(attempted = false, unattempted = false))
        assertEquals(listOf("c"), list(climbed = false, unattempted = false))
        // With displayBids off, c's bid is ignored, so no climb counts as attempted.
        assertEquals(listOf<String>(), list(climbed = false, unattempted = false, displayBids = false))
        // f and b count as unattempted, since b's only ascent is at another angle.
        assertEquals(listOf("f", "b"), list(climbed = false, attempted = false))

        insert("tags", "b", 7, "~flag", 1)
        insert("tags", "a", 8, "~flag", 1)
        insert("tags", "c", 7, "~block", 1)
        insert("tags", "a", 7, "~block", 0)
        // Only user 7's listed ~flag counts as a like, so user 8's flag on a does not.
        assertEquals(listOf("b"), list(requireLike = true))
        // Only c is hidden, because a's ~block tag is unlisted.
        assertEquals(listOf("f", "b", "a"), list(includeBlocked = false))

        sqliteSaveBetaLinks(db, listOf(BetaLink("a", "https://l/1", null, 40, null, true, "2026-01-01"),
            BetaLink("a", "https://l/2", null, 40, null, true, "2026-01-02")))
        // a has two links but appears only once.
        assertEquals(listOf("a"), list(requireBetaLinks = true))

        insert("circuits", "u1", 7, "One", "", "ff0000", 1, 1, "2026-01-01")
        insert("circuits", "u2", 7, "Two", "", "00ff00", 1, 1, "2026-01-01")
        insert("circuits", "u3", 8, "Other", "", "0000ff", 1, 1, "2026-01-01")
        for ((circuit, climb) in listOf("u1" to "a", "u1" to "b", "u2" to "b", "u3" to "c")) {
            insert("circuits_climbs", circuit, climb, 0)
        }
        // b is in both circuits yet appears once, and the count agrees at 2.
        assertEquals(listOf("b", "a"), list(anyOf = listOf("u1", "u2")))
        assertEquals(2, count(anyOf = listOf("u1", "u2")))
        // allOf needs membership in every circuit given, and only b is in both u1 and u2.
        assertEquals(listOf("b"), list(allOf = listOf("u1", "u2")))
        // noneOf drops a and b, which are in u1.
        assertEquals(listOf("f", "c"), list(noneOf = listOf("u1")))
        // u3 belongs to user 8, so its climb c is not matched for user 7.
        assertEquals(listOf<String>(), list(anyOf = listOf("u3")))
    }

    @Test
    fun settersOfTheClimbsTheWallShows() {
        // j, by setter 9, is unlisted, so it counts only when listed is false.
        climb("j", "2026-01-05", setterId = 9, isListed = 0)
        // f is a draft; d, e, g, h do not fit the wall.
        assertEquals(listOf("s8" to 3), sqliteReadSetters(db, wall, true).map { it.username to it.countOfClimbs })
        // With listed false, the unlisted i and j are counted: s8 has a, b, c and i, and s9 has j.
        assertEquals(setOf("s8" to 4, "s9" to 1),
            sqliteReadSetters(db, wall, false).map { it.username to it.countOfClimbs }.toSet())
    }
}

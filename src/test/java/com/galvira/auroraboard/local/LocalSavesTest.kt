/*
 * Tests the local save functions against the real schema that SQLiteDatabaseOpenHelper creates
 * under Robolectric, and reads the stored rows back with raw SQL. Each test calls one or more
 * sqliteSave or update functions on the writable database from the instance fields. It then uses
 * text() to pull single values, often several columns joined with ||, out of the tables. The
 * assertions also fix the upsert rules: saving a key again replaces its row, unlisted or all-null
 * entries delete rows, and entries that lack a required key are skipped.
 */
package com.galvira.auroraboard.local

import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.*
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalSavesTest {

    /**
     * JUnit builds a new instance for every test method, so each test opens its own helper and
     * writable database, with the schema in place before the test body runs.
     */
    private val helper = SQLiteDatabaseOpenHelper(RuntimeEnvironment.getApplication())
    private val db: SQLiteDatabase = helper.writableDatabase

    @After
    fun close() = helper.close()

    /**
     * Returns the first column of the first result row as text, binding args to the ?
     * placeholders. Most checks join several columns with || so that one string covers a whole
     * row. Any NULL in such a concatenation turns the result into NULL, so these checks also tell
     * NULL apart from an empty value.
     */
    private fun text(sql: String, vararg args: String): String? = DatabaseUtils.stringForQuery(db, sql, args)

    @Test
    fun catalogueAndSyncListsAreStoredRowByRow() {
        // Booleans are written as 1 and 0: the product's true is_listed reads back as 1 and the
        // angle's false as 0 below.
        sqliteSaveProducts(db, listOf(Product(1, "Board", 2, 30, true)))
        sqliteSaveProductSizes(db, listOf(ProductSize(5, 1, 0, 64, 0, 80, "Full", "Big", "s.png", true)))
        sqliteSaveHoles(db, listOf(Hole(9, 1, 4, 8, null, 0)))
        sqliteSaveLeds(db, listOf(Led(3, 5, 9, 17)))
        sqliteSaveProductAngles(db, listOf(ProductAngle(1, 40, false)))
        sqliteSaveLayouts(db, listOf(Layout(2, 1, "Main", true, true)))
        sqliteSaveProductSizeLayoutHoldSets(db, listOf(ProductSizeLayoutHoldSet(8, 5, 2, 1, "b.png", true)))
        sqliteSavePlacements(db, listOf(Placement(101, 2, 9, 1, 12)))
        sqliteSaveHolds(db, listOf(Hold(4, 1, 6, "Jug")))
        sqliteSaveShapes(db, listOf(Shape(6, "Round")))
        sqliteSaveHoldSets(db, listOf(HoldSet(1, "Bolt Ons", 1)))
        sqliteSavePlacementRoles(db, listOf(PlacementRole(12, 1, "Start", "00FF00", "00DD00", 1)))
        sqliteSaveAttempts(db, listOf(Attempt(1, "Flash", 1)))
        sqliteSaveKits(db, listOf(Kit("AB-0001", "Kit")))
        sqliteSaveTags(db, listOf(Tag("c1", 7, "~flag", true)))
        sqliteSaveTags(db, listOf(Tag("c1", 7, "~flag", false)))
        sqliteSaveSharedSyncs(db, listOf(SharedSync("climbs", "2026-01-01 00:00:00.000000")))
        // A second sync time for the same table name must overwrite the first; the check below
        // expects one row holding the later time.
        sqliteSaveSharedSyncs(db, listOf(SharedSync("climbs", "2026-01-02 00:00:00.000000")))
        sqliteSaveUserSyncs(db, listOf(UserSync(7, "ascents", "2026-01-03 00:00:00.000000")))

        assertEquals("Board 2 30 1", text("SELECT name||' '||min_count_in_frame||' '||max_count_in_frame||' '||is_listed FROM products"))
        assertEquals("1 0 64 0 80 Full Big s.png", text("SELECT product_id||' '||edge_left||' '||edge_right||' '||edge_bottom||' '||edge_top||' '||name||' '||description||' '||image_filename FROM product_sizes WHERE id = 5"))
        // The null mirrored_hole_id must stay NULL, so the IS NULL test yields 1, while
        // mirror_group is stored as 0.
        assertEquals("4 8 0 1", text("SELECT x||' '||y||' '||mirror_group||' '||(mirrored_hole_id IS NULL) FROM holes WHERE id = 9"))
        assertEquals("17", text("SELECT position FROM leds WHERE product_size_id = 5 AND hole_id = 9"))
        assertEquals("0", text("SELECT is_listed FROM products_angles WHERE product_id = 1 AND angle = 40"))
        assertEquals("Main 1", text("SELECT name||' '||is_mirrored FROM layouts WHERE id = 2"))
        assertEquals("b.png", text("SELECT image_filename FROM product_sizes_layouts_sets WHERE product_size_id = 5 AND layout_id = 2 AND set_id = 1"))
        assertEquals("12", text("SELECT default_placement_role_id FROM placements WHERE layout_id = 2 AND hole_id = 9 AND set_id = 1"))
        // The join only matches if the hold's shape id was saved and points at the saved shape
        // row.
        assertEquals("Jug Round", text("SELECT holds.name||' '||shapes.name FROM holds JOIN shapes ON shapes.id = holds.shape_id"))
        assertEquals("Bolt Ons 1", text("SELECT name||' '||hsm FROM sets"))
        assertEquals("Start 00FF00 00DD00", text("SELECT name||' '||led_color||' '||screen_color FROM placement_roles WHERE product_id = 1"))
        assertEquals("Flash", text("SELECT name FROM attempts WHERE id = 1"))
        assertEquals("Kit", text("SELECT name FROM kits WHERE serial_number = ?", "AB-0001"))
        // Taking a tag back replaces the row rather than adding one.
        assertEquals("1 0", text("SELECT count(*)||' '||max(is_listed) FROM tags WHERE name = ?", "~flag"))
        assertEquals("1 2026-01-02 00:00:00.000000", text("SELECT count(*)||' '||max(last_synchronized_at) FROM shared_syncs"))
        assertEquals("2026-01-03 00:00:00.000000", text("SELECT last_synchronized_at FROM user_syncs WHERE user_id = 7 AND table_name = 'ascents'"))
    }

    @Test
    fun climbsKeepTheirPlacementsAndCanBeDelistedAndShuffled() {
        // Builds a climb whose fields are fixed apart from uuid, layout and placements; the vararg
        // placements become a set.
        fun climb(uuid: String, layoutId: Int, vararg placements: ClimbPlacement) = Climb(uuid, layoutId, 2, "alex",
            "Warm Up", "", 6, 24, 40, 8, 72, 1, 0, placements.toSet(), false, true, "2025-03-01 10:00:00.000000")
        // Four climbs: c1 to c3 on layout 1 and c9 on layout 2, which the shuffle below leaves
        // out.
        sqliteSaveClimbs(db, listOf(climb("c1", 1, ClimbPlacement(106, 12, 1), ClimbPlacement(110, 14, 1)),
            climb("c2", 1), climb("c3", 1), climb("c9", 2)))
        // Saving a climb again replaces its placements.
        sqliteSaveClimbs(db, listOf(climb("c1", 1, ClimbPlacement(107, 13, 1))))
        // Four rows rather than five shows that the second save of c1 replaced its row; is_draft
        // false reads as 0 and is_listed true as 1.
        assertEquals("4 alex 24 72 0 1", text("SELECT count(*)||' '||max(setter_username)||' '||min(edge_left)||' '||max(edge_top)||' '||max(is_draft)||' '||min(is_listed) FROM climbs"))
        // Only the placement from the second save remains; 106 and 110 from the first save were
        // removed.
        assertEquals("107 13 1", text("SELECT group_concat(placement_id||' '||placement_role_id||' '||frame) FROM climbs_placements WHERE climb_uuid = 'c1'"))

        // The unknown uuid must neither fail the call nor touch any other row.
        sqliteDelistClimb(db, listOf("c1", "unknown"))
        assertEquals("c1", text("SELECT group_concat(uuid) FROM climbs WHERE is_listed = 0"))

        sqliteShuffleClimbs(db, 1)
        // Three distinct positions from 0 to 2, one for each layout-1 climb c1 to c3, including
        // the just delisted c1; c9 on layout 2 gets none.
        assertEquals("3 0 2 3", text("SELECT count(*)||' '||min(position)||' '||max(position)||' '||count(DISTINCT position) FROM climb_random_positions"))
    }

    @Test
    fun circuitsKeepTheirClimbsInOrderAndUnlistedOnesAreDeleted() {
        // Builds one circuit in server JSON with a null description; the climbs argument is pasted
        // raw into the climb_uuids array.
        fun circuit(uuid: String, listed: Boolean, climbs: String) = """{"uuid": "$uuid", "user_id": 2, "name": "Favourites",
            "description": null, "color": "FF0000", "is_public": true, "is_listed": $listed,
            "created_at": "2025-02-20 10:00:00.000000", "climb_uuids": [$climbs]}"""
        // The third circuit has no user_id, and the first check below shows it is skipped while k1
        // and k2 are saved.
        sqliteSaveCircuits(db, JSONArray("[${circuit("k1", true, "\"c2\", \"c1\", \"c3\"")}, ${circuit("k2", true, "\"c1\"")},"
            + """{"uuid": "k3", "name": "No user", "color": "000000", "is_public": true, "is_listed": true, "created_at": "x"}]"""))
        assertEquals("k1,k2", text("SELECT group_concat(uuid) FROM (SELECT uuid FROM circuits ORDER BY uuid)"))
        // The double space shows the null description was stored as an empty string; a NULL would
        // make the whole concatenation NULL.
        assertEquals("Favourites  FF0000 1", text("SELECT name||' '||description||' '||color||' '||is_public FROM circuits WHERE uuid = 'k1'"))
        // Climbs keep their JSON array order c2, c1, c3 through the position column, not uuid
        // order.
        assertEquals("c2,c1,c3", text("SELECT group_concat(climb_uuid) FROM (SELECT climb_uuid FROM circuits_climbs WHERE circuit_uuid = 'k1' ORDER BY position)"))

        // Resaving k1 with one climb replaces its old links, and k2 arriving unlisted deletes the
        // circuit along with its climb links.
        sqliteSaveCircuits(db, JSONArray("[${circuit("k1", true, "\"c3\"")}, ${circuit("k2", false, "")}]"))
        assertEquals("k1", text("SELECT group_concat(uuid) FROM circuits"))
        assertEquals("k1 c3", text("SELECT group_concat(circuit_uuid||' '||climb_uuid) FROM circuits_climbs"))
    }

    @Test
    fun climbStatsAreSavedPerAngleAndNullStatsDeleteThem() {
        // The third entry lacks climb_uuid and is dropped, so only the two c1 angles are stored.
        sqliteSaveClimbStats2(db, JSONArray("""[
            {"climb_uuid": "c1", "angle": 20, "display_difficulty": 12.0, "benchmark_difficulty": null,
             "difficulty_average": 12.0, "quality_average": 2.0, "ascensionist_count": 1},
            {"climb_uuid": "c1", "angle": 40, "display_difficulty": 18.0, "benchmark_difficulty": 17.5,
             "difficulty_average": 18.5, "quality_average": 3.0, "ascensionist_count": 3},
            {"angle": 40, "difficulty_average": 1.0, "quality_average": 1.0}]"""))
        assertEquals("2", text("SELECT count(*) FROM climb_stats"))
        assertEquals("18.0 17.5 18.5 3.0 3", text("SELECT display_difficulty||' '||benchmark_difficulty||' '||difficulty_average||' '||quality_average||' '||ascensionist_count FROM climb_stats WHERE climb_uuid = 'c1' AND angle = 40"))
        // The cache row weights each angle by its ascensionist count: (12.0 × 1 + 18.0 × 3) / 4 =
        // 16.5, (2.0 × 1 + 3.0 × 3) / 4 = 2.75, and 1 + 3 = 4 ascensionists.
        assertEquals("16.5 2.75 4", text("SELECT display_difficulty||' '||quality_average||' '||ascensionist_count FROM climb_cache_fields WHERE climb_uuid = 'c1'"))

        // A stat whose values are all null removes the stored row for that climb and angle instead
        // of saving nulls.
        sqliteSaveClimbStats2(db, JSONArray("""[{"climb_uuid": "c1", "angle": 40, "display_difficulty": null,
            "benchmark_difficulty": null, "difficulty_average": null, "quality_average": null, "ascensionist_count": 0}]"""))
        assertEquals("20", text("SELECT group_concat(angle) FROM climb_stats"))
        // With only the angle-20 row left, the cache is recomputed from it alone.
        assertEquals("12.0 1", text("SELECT display_difficulty||' '||ascensionist_count FROM climb_cache_fields WHERE climb_uuid = 'c1'"))
    }

    @Test
    fun usersKeepTheirPermissionsAsAJSONArray() {
        // A permission list is stored as a JSON array string, and a null list as SQL NULL.
        sqliteSaveUsers(db, listOf(User(2, "alex", listOf("view_gyms", "set_route")), User(3, "sam", null)))
        val permissions = JSONArray(text("SELECT permissions FROM users WHERE id = 2 AND username = 'alex'"))
        assertEquals(listOf("view_gyms", "set_route"), (0 until permissions.length()).map { permissions.getString(it) })
        assertEquals("1", text("SELECT permissions IS NULL FROM users WHERE id = 3"))
    }

    @Test
    fun rejectionsAndAcceptedExpungementsStopTheirRePush() {
        // A pending expungement has neither an acceptance time nor a rejection code; this query
        // lists those in uuid order.
        val pending = "SELECT group_concat(wall_uuid) FROM (SELECT wall_uuid FROM wall_expungements WHERE created_at IS NULL AND rejection_reason_code IS NULL ORDER BY wall_uuid)"
        sqliteExpungeWall(db, "w1")
        sqliteExpungeWall(db, "w2")
        sqliteExpungeWall(db, "w3")
        // Expunging w3 twice must still leave a single row, as the w1,w2,w3 result shows.
        sqliteExpungeWall(db, "w3")
        assertEquals("w1,w2,w3", text(pending))
        // A rejection stores its reason code on w1 and an accepted expungement stores its
        // created_at on w2; either one takes the wall out of the pending list.
        sqliteUpdateWallExpungements(db, listOf(WallExpungementRejection("w1", 3)))
        sqliteSaveWallExpungements(db, listOf(WallExpungement("w2", "2026-01-02 00:00:00.000000", null)))
        assertEquals("w3", text(pending))
        assertEquals("3", text("SELECT rejection_reason_code FROM wall_expungements WHERE wall_uuid = 'w1'"))

        sqliteSaveAscents2(db, JSONArray("""[{"uuid": "a1", "climb_uuid": "c1", "angle": 40, "is_mirror": false, "user_id": 7,
            "attempt_id": 1, "quality": 3, "difficulty": 16, "comment": "", "climbed_at": "2026-01-02 10:00:00",
            "created_at": "2026-01-02 10:00:01", "is_listed": true}]"""))
        // The rejection is written onto the already saved ascent, matched by uuid.
        sqliteUpdateAscents(db, listOf(AscentRejection("a1", 2)))
        assertEquals("2", text("SELECT rejection_reason_code FROM ascents WHERE uuid = 'a1'"))
    }
}

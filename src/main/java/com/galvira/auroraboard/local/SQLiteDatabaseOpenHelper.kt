/*
 * Builds the version-1 schema the first time the database is opened. onCreate runs every statement
 * in createStatements and then inserts one difficulty_grades row per entry of
 * difficultyGradeNames, numbering the rows up from firstDifficulty. The grade rows must come after
 * the tables, because the insert needs difficulty_grades to exist. onUpgrade changes nothing, so
 * tables made under an earlier version are kept as they were.
 */
package com.galvira.auroraboard.local

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Creates the local database. Values are bound as text everywhere, so numeric columns are typed
 * INTEGER or REAL for SQLite to compare them as numbers. Tables saved with INSERT OR REPLACE have
 * the primary key that the replace relies on.
 */
class SQLiteDatabaseOpenHelper(context: Context) : SQLiteOpenHelper(context, "auroraboard.db", null, 1) {

    /**
     * SQLiteOpenHelper calls this only when auroraboard.db has no schema yet, and it does so
     * inside its own transaction. A statement that throws therefore leaves no half-built schema,
     * and later opens skip this method.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // The statements run in list order. Each one creates a table that no other statement
        // depends on, so the only order that matters is that all tables exist before the grade
        // inserts below.
        for (statement in createStatements) {
            // Each string holds exactly one CREATE TABLE; execSQL runs a single statement, and the
            // line breaks and indentation inside the strings are only whitespace to SQLite.
            db.execSQL(statement)
        }
        // Grades are never synced, so they ship with the schema.
        for ((index, names) in difficultyGradeNames.withIndex()) {
            // Index i gives difficulty firstDifficulty + i: index 0 gives 10 with V0 and 6a, and
            // index 17 gives 27 with V17 and 8c+, for 18 rows in all. The values are bound as
            // text, and the INTEGER affinity of difficulty and is_listed stores them as numbers.
            db.execSQL(
                "INSERT INTO difficulty_grades (difficulty, boulder_name, route_name, is_listed) VALUES (?, ?, ?, ?)",
                arrayOf((firstDifficulty + index).toString(), names.first, names.second, "1")
            )
        }
    }

    /**
     * The version passed to the constructor is fixed at 1, so this is never called;
     * SQLiteOpenHelper calls it only when the stored version is lower than the requested one.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Version 1 is the only version.
    }
}

/**
 * Difficulty of the first pair in difficultyGradeNames; each later pair takes the next integer.
 */
private const val firstDifficulty = 10

/** Boulder and route names of difficulties 10, 11, ... in order. */
private val difficultyGradeNames = listOf(
    "V0" to "6a", "V1" to "6a+", "V2" to "6b", "V3" to "6b+", "V4" to "6c", "V5" to "6c+",
    "V6" to "7a", "V7" to "7a+", "V8" to "7b", "V9" to "7b+", "V10" to "7c", "V11" to "7c+",
    "V12" to "8a", "V13" to "8a+", "V14" to "8b", "V15" to "8b+", "V16" to "8c", "V17" to "8c+"
)

/**
 * Each entry is one CREATE TABLE, run in order by onCreate. An id INTEGER PRIMARY KEY column is
 * SQLite's rowid. Composite keys set what counts as the same row: climb_stats keeps one row per
 * climb and angle, and climbs_placements keeps one row per climb, frame and placement.
 */
private val createStatements = listOf(
    """CREATE TABLE products (id INTEGER PRIMARY KEY, name TEXT, min_count_in_frame INTEGER,
        max_count_in_frame INTEGER, is_listed INTEGER)""",
    """CREATE TABLE product_sizes (id INTEGER PRIMARY KEY, product_id INTEGER, edge_left INTEGER,
        edge_right INTEGER, edge_bottom INTEGER, edge_top INTEGER, name TEXT, description TEXT,
        image_filename TEXT, is_listed INTEGER)""",
    """CREATE TABLE holes (id INTEGER PRIMARY KEY, product_id INTEGER, x INTEGER, y INTEGER,
        mirrored_hole_id INTEGER, mirror_group INTEGER)""",
    """CREATE TABLE leds (id INTEGER PRIMARY KEY, product_size_id INTEGER, hole_id INTEGER, position INTEGER)""",
    """CREATE TABLE products_angles (product_id INTEGER, angle INTEGER, is_listed INTEGER,
        PRIMARY KEY (product_id, angle))""",
    """CREATE TABLE layouts (id INTEGER PRIMARY KEY, product_id INTEGER, name TEXT, is_mirrored INTEGER,
        is_listed INTEGER)""",
    """CREATE TABLE product_sizes_layouts_sets (id INTEGER PRIMARY KEY, product_size_id INTEGER,
        layout_id INTEGER, set_id INTEGER, image_filename TEXT, is_listed INTEGER)""",
    """CREATE TABLE placements (id INTEGER PRIMARY KEY, layout_id INTEGER, hole_id INTEGER, set_id INTEGER,
        default_placement_role_id INTEGER)""",
    """CREATE TABLE holds (id INTEGER PRIMARY KEY, product_id INTEGER, shape_id INTEGER, name TEXT)""",
    """CREATE TABLE shapes (id INTEGER PRIMARY KEY, name TEXT)""",
    """CREATE TABLE sets (id INTEGER PRIMARY KEY, name TEXT, hsm INTEGER)""",
    """CREATE TABLE placement_roles (id INTEGER PRIMARY KEY, product_id INTEGER, name TEXT, led_color TEXT,
        screen_color TEXT, position INTEGER)""",
    """CREATE TABLE climbs (uuid TEXT PRIMARY KEY, layout_id INTEGER, setter_id INTEGER, setter_username TEXT,
        name TEXT, description TEXT, hsm INTEGER, edge_left INTEGER, edge_right INTEGER, edge_bottom INTEGER,
        edge_top INTEGER, frames_count INTEGER, frames_pace INTEGER, is_draft INTEGER, is_listed INTEGER,
        created_at TEXT)""",
    """CREATE TABLE climbs_placements (climb_uuid TEXT, placement_id INTEGER, placement_role_id INTEGER,
        frame INTEGER, PRIMARY KEY (climb_uuid, frame, placement_id))""",
    """CREATE TABLE climb_stats (climb_uuid TEXT, angle INTEGER, display_difficulty REAL,
        benchmark_difficulty REAL, difficulty_average REAL, quality_average REAL, ascensionist_count INTEGER,
        PRIMARY KEY (climb_uuid, angle))""",
    """CREATE TABLE climb_cache_fields (climb_uuid TEXT PRIMARY KEY, display_difficulty REAL,
        quality_average REAL, ascensionist_count INTEGER)""",
    """CREATE TABLE climb_random_positions (climb_uuid TEXT PRIMARY KEY, position INTEGER)""",
    """CREATE TABLE beta_links (climb_uuid TEXT, link TEXT, foreign_username TEXT, angle INTEGER,
        thumbnail TEXT, is_listed INTEGER, created_at TEXT, PRIMARY KEY (climb_uuid, link))""",
    """CREATE TABLE attempts (id INTEGER PRIMARY KEY, name TEXT, position INTEGER)""",
    """CREATE TABLE kits (serial_number TEXT PRIMARY KEY, name TEXT)""",
    // permissions holds a JSON array of strings, e.g. ["benchmark","view_bids"].
    """CREATE TABLE users (id INTEGER PRIMARY KEY, username TEXT, permissions TEXT)""",
    """CREATE TABLE walls (uuid TEXT PRIMARY KEY, user_id INTEGER, name TEXT, product_id INTEGER,
        is_adjustable INTEGER, angle INTEGER, layout_id INTEGER, product_size_id INTEGER, hsm INTEGER,
        serial_number TEXT, created_at TEXT, rejection_reason_code INTEGER)""",
    """CREATE TABLE walls_sets (wall_uuid TEXT, set_id INTEGER, PRIMARY KEY (wall_uuid, set_id))""",
    """CREATE TABLE wall_expungements (wall_uuid TEXT PRIMARY KEY, created_at TEXT,
        rejection_reason_code INTEGER)""",
    """CREATE TABLE ascents (uuid TEXT PRIMARY KEY, wall_uuid TEXT, climb_uuid TEXT, angle INTEGER,
        is_mirror INTEGER, user_id INTEGER, attempt_id INTEGER, bid_count INTEGER, quality INTEGER,
        difficulty INTEGER, is_benchmark INTEGER, comment TEXT, climbed_at TEXT, created_at TEXT,
        rejection_reason_code INTEGER)""",
    """CREATE TABLE bids (uuid TEXT PRIMARY KEY, user_id INTEGER, climb_uuid TEXT, angle INTEGER,
        is_mirror INTEGER, bid_count INTEGER, comment TEXT, climbed_at TEXT, created_at TEXT)""",
    """CREATE TABLE tags (entity_uuid TEXT, user_id INTEGER, name TEXT, is_listed INTEGER,
        PRIMARY KEY (entity_uuid, user_id, name))""",
    """CREATE TABLE circuits (uuid TEXT PRIMARY KEY, user_id INTEGER, name TEXT, description TEXT, color TEXT,
        is_public INTEGER, is_listed INTEGER, created_at TEXT)""",
    """CREATE TABLE circuits_climbs (circuit_uuid TEXT, climb_uuid TEXT, position INTEGER,
        PRIMARY KEY (circuit_uuid, climb_uuid))""",
    """CREATE TABLE difficulty_grades (difficulty INTEGER PRIMARY KEY, boulder_name TEXT, route_name TEXT,
        is_listed INTEGER)""",
    """CREATE TABLE shared_syncs (table_name TEXT PRIMARY KEY, last_synchronized_at TEXT)""",
    """CREATE TABLE user_syncs (user_id INTEGER, table_name TEXT, last_synchronized_at TEXT,
        PRIMARY KEY (user_id, table_name))""",
)

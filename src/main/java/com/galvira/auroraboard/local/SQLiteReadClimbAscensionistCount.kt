package com.galvira.auroraboard.local

import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase

/**
 * The climb's cached ascensionist count over all angles; without a cache row, the sum of its
 * per-angle stats; 0 when the climb has neither.
 */
fun sqliteReadClimbAscensionistCount(sqliteDatabase: SQLiteDatabase, climbUUID: String): Int {
	val query: String = """
		SELECT coalesce(
		       (SELECT ascensionist_count FROM climb_cache_fields WHERE climb_uuid = ?),
		       (SELECT sum(ascensionist_count) FROM climb_stats WHERE climb_uuid = ?),
		       0)
	""".trimIndent()

	return DatabaseUtils.longForQuery(sqliteDatabase, query, arrayOf(climbUUID, climbUUID)).toInt()
}

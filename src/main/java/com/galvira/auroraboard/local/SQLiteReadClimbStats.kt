package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.ClimbStat

fun sqliteReadClimbStat(sqliteDatabase: SQLiteDatabase, climbUUID: String, angle: Int): ClimbStat? {
	val query: String = """
		SELECT climb_uuid, angle, display_difficulty, benchmark_difficulty, difficulty_average, quality_average, ascensionist_count
		  FROM climb_stats
		 WHERE climb_uuid = ?
		   AND angle = ?
	""".trimIndent()

	return readClimbStatsHelper(sqliteDatabase, query, arrayOf(climbUUID, angle.toString())).firstOrNull()
}

/**
 * Every angle of the climb, lowest angle first.
 */
fun sqliteReadClimbStats(sqliteDatabase: SQLiteDatabase, climbUUID: String): List<ClimbStat> {
	val query: String = """
		SELECT climb_uuid, angle, display_difficulty, benchmark_difficulty, difficulty_average, quality_average, ascensionist_count
		  FROM climb_stats
		 WHERE climb_uuid = ?
		 ORDER BY angle ASC
	""".trimIndent()

	return readClimbStatsHelper(sqliteDatabase, query, arrayOf(climbUUID))
}

/**
 * The graded stat whose angle is nearest the given one; of two equally near, the lower angle.
 * A stat without a display difficulty marks a project at its angle and is passed over, so null
 * means the climb is graded at no angle.
 */
fun sqliteReadClosestClimbStat(sqliteDatabase: SQLiteDatabase, climbUUID: String, angle: Int): ClimbStat? {
	val query: String = """
		SELECT climb_uuid, angle, display_difficulty, benchmark_difficulty, difficulty_average, quality_average, ascensionist_count
		  FROM climb_stats
		 WHERE climb_uuid = ?
		   AND display_difficulty IS NOT NULL
		 ORDER BY abs(angle - ?) ASC, angle ASC
		 LIMIT 1
	""".trimIndent()

	return readClimbStatsHelper(sqliteDatabase, query, arrayOf(climbUUID, angle.toString())).firstOrNull()
}

/**
 * Reads the seven columns in the order the queries above select them. A NULL average reads as 0.
 */
private fun readClimbStatsHelper(sqliteDatabase: SQLiteDatabase, query: String, values: Array<String>): List<ClimbStat> {
	with(sqliteDatabase.rawQuery(query, values)) {
		val list = mutableListOf<ClimbStat>()

		if (moveToFirst()) {
			do {
				list.add(ClimbStat(
					climbUUID = getString(0),
					angle = getInt(1),
					displayDifficulty = if (isNull(2)) null else getDouble(2),
					benchmarkDifficulty = if (isNull(3)) null else getDouble(3),
					difficultyAverage = getDouble(4),
					qualityAverage = getDouble(5),
					ascensionistCount = getInt(6),
				))
			} while (moveToNext())
		}

		close()

		return list.toList()
	}
}

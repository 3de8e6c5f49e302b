/*
 * Lists one user's ascents of a single climb across every angle, newest first. Each row maps to an
 * Ascent whose climbUUID and userID come from the arguments.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Ascent

fun sqliteReadAscentsOfClimb(
	sqliteDatabase: SQLiteDatabase,
	userId: Int,
	climbUUID: String,
): List<Ascent> {
	val query: String = """
		SELECT uuid, wall_uuid, angle, is_mirror, attempt_id, bid_count, quality, difficulty, is_benchmark, comment, climbed_at
		  FROM ascents
		 WHERE user_id = ?
		   AND climb_uuid = ?
		 ORDER BY climbed_at DESC
	""".trimIndent()

	// climbUUID binds directly, while userId is converted because rawQuery takes String arguments.
	with(sqliteDatabase.rawQuery(query, arrayOf(userId.toString(), climbUUID))) {
		val list = mutableListOf<Ascent>()

		if (moveToFirst()) {
			do {
				// Indices differ from the angle query because angle is selected in place of
				// climb_uuid. wall_uuid is checked with isNull, so a NULL column yields a null
				// wallUUID.
				list.add(
					Ascent(
						uuid = getString(0),
						wallUUID = if (isNull(1)) null else getString(1),
						climbUUID = climbUUID,
						userID = userId,
						angle = getInt(2),
						isMirror = getInt(3) != 0,
						attemptId = getInt(4),
						bidCount = getInt(5),
						quality = getInt(6),
						difficulty = getInt(7),
						isBenchmark = getInt(8) != 0,
						comment = getString(9),
						climbedAt = getString(10),
					)
				)
			} while (moveToNext())
		}

		close()

		return list.toList()
	}
}

/*
 * Loads one user's ascents at a single angle from the ascents table, newest climbed_at first, and
 * maps each row to an Ascent. userID and angle come from the arguments rather than from the row.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Ascent

fun sqliteReadAngleAscents(sqliteDatabase: SQLiteDatabase, userId: Int, angle: Int): List<Ascent> {
	val query: String = """
		SELECT uuid, wall_uuid, climb_uuid, is_mirror, attempt_id, bid_count, quality, difficulty, is_benchmark, comment, climbed_at
		  FROM ascents
		 WHERE user_id = ?
		   AND angle = ?
		 ORDER BY climbed_at DESC
	""".trimIndent()

	// rawQuery takes only String selection args, so userId and angle are converted with toString
	// before binding.
	with(sqliteDatabase.rawQuery(query, arrayOf(userId.toString(), angle.toString()))) {
		val list = mutableListOf<Ascent>()

		// moveToFirst is false on an empty result, so the loop is skipped and an empty list is
		// returned.
		if (moveToFirst()) {
			do {
				// is_mirror and is_benchmark are stored as integers, and any nonzero value maps to
				// true.
				list.add(
					Ascent(
						uuid = getString(0),
						wallUUID = getString(1),
						climbUUID = getString(2),
						userID = userId,
						angle = angle,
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

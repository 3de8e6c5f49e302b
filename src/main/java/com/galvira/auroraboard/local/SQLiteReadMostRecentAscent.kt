/*
 * Fetches a user's most recent ascent of one climb at one angle, or returns null when there is
 * none.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Ascent

fun sqliteReadMostRecentAscent(
	sqliteDatabase: SQLiteDatabase,
	climbUUID: String,
	angle: Int,
	userId: Int,
): Ascent? {
	// ORDER BY climbed_at DESC with LIMIT 1 keeps only the newest row.
	val query: String = """
		SELECT uuid, wall_uuid, is_mirror, attempt_id, bid_count, quality, difficulty, is_benchmark, comment, climbed_at
		  FROM ascents
		 WHERE climb_uuid = ?
		   AND angle = ?
		   AND user_id = ?
		 ORDER BY climbed_at DESC
		 LIMIT 1
	""".trimIndent()

	// The result is declared outside the with block so it can be assigned once inside, and the
	// cursor is closed before returning.
	val ascent: Ascent?

	with(sqliteDatabase.rawQuery(query, arrayOf(climbUUID, angle.toString(), userId.toString()))) {
		// Columns are read by index in select order, so bidCount reads 4 and attemptId reads 3
		// even though the constructor arguments are listed in a different order. An empty result
		// gives null.
		ascent = if (moveToFirst()) Ascent(
			uuid = getString(0),
			wallUUID = if (isNull(1)) null else getString(1),
			climbUUID = climbUUID,
			angle = angle,
			isMirror = getInt(2) != 0,
			bidCount = getInt(4),
			userID = userId,
			attemptId = getInt(3),
			quality = getInt(5),
			difficulty = getInt(6),
			isBenchmark = getInt(7) != 0,
			comment = getString(8),
			climbedAt = getString(9),
		) else null

		close()
	}

	return ascent
}

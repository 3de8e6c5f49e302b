package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.WhichAscents

/**
 * Which sides the user has sent the climb on at this angle: unmirrored (REGULAR), mirrored,
 * both, or none.
 */
fun sqliteReadWhichAscents(sqliteDatabase: SQLiteDatabase, userId: Int, climbUUID: String, angle: Int): WhichAscents {
	val query: String = """
		SELECT DISTINCT is_mirror
		  FROM ascents
		 WHERE user_id = ?
		   AND climb_uuid = ?
		   AND angle = ?
	""".trimIndent()

	var regular = false
	var mirror = false

	with(sqliteDatabase.rawQuery(query, arrayOf(userId.toString(), climbUUID, angle.toString()))) {
		if (moveToFirst()) {
			do {
				if (getInt(0) != 0) mirror = true else regular = true
			} while (moveToNext())
		}

		close()
	}

	return if (regular && mirror) WhichAscents.BOTH
	else if (regular) WhichAscents.REGULAR
	else if (mirror) WhichAscents.MIRROR
	else WhichAscents.NONE
}

package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.ClimbType

/**
 * The rule of Climb.type: more than one frame makes a route, otherwise a boulder. Null when no
 * climb has the uuid.
 */
fun sqliteReadClimbType(sqliteDatabase: SQLiteDatabase, climbUUID: String): ClimbType? {
	val query: String = """
		SELECT frames_count
		  FROM climbs
		 WHERE uuid = ?
	""".trimIndent()

	with(sqliteDatabase.rawQuery(query, arrayOf(climbUUID))) {
		val climbType = if (moveToFirst()) {
			if (getInt(0) > 1) ClimbType.Route else ClimbType.Boulder
		} else null

		close()

		return climbType
	}
}

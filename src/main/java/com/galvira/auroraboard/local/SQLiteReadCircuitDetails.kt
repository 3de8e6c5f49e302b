/*
 * Both reads return the user's listed circuits, either all of them or only those whose
 * circuits_climbs rows include one climb. Both select the same five columns in the same order and
 * share one mapper that reads them by index.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.CircuitDetails

/**
 * The user's listed circuits, by name.
 */
fun sqliteReadCircuitDetails(sqliteDatabase: SQLiteDatabase, userId: Int): List<CircuitDetails> {
	val query: String = """
		SELECT uuid, name, description, color, is_public
		  FROM circuits
		 WHERE user_id = ?
		   AND is_listed = 1
		 ORDER BY name ASC
	""".trimIndent()

	return readCircuitDetailsHelper(sqliteDatabase, query, arrayOf(userId.toString()))
}

/**
 * The user's listed circuits that hold the climb, by name.
 */
fun sqliteReadCircuitDetails(sqliteDatabase: SQLiteDatabase, userId: Int, climbUUID: String): List<CircuitDetails> {
	// The inner join keeps only circuits that hold the climb. Because (circuit_uuid, climb_uuid)
	// is the primary key of circuits_climbs, each circuit appears at most once.
	val query: String = """
		SELECT circuits.uuid, circuits.name, circuits.description, circuits.color, circuits.is_public
		  FROM circuits
		 INNER JOIN circuits_climbs ON circuits_climbs.circuit_uuid = circuits.uuid
		 WHERE circuits.user_id = ?
		   AND circuits.is_listed = 1
		   AND circuits_climbs.climb_uuid = ?
		 ORDER BY circuits.name ASC
	""".trimIndent()

	return readCircuitDetailsHelper(sqliteDatabase, query, arrayOf(userId.toString(), climbUUID))
}

/**
 * Columns 0 to 4 must be uuid, name, description, color and is_public, and a nonzero is_public
 * means true. The cursor is closed before the list is copied out.
 */
private fun readCircuitDetailsHelper(sqliteDatabase: SQLiteDatabase, query: String, values: Array<String>): List<CircuitDetails> {
	with(sqliteDatabase.rawQuery(query, values)) {
		val list = mutableListOf<CircuitDetails>()

		if (moveToFirst()) {
			do {
				list.add(CircuitDetails(
					uuid = getString(0),
					name = getString(1),
					description = getString(2),
					color = getString(3),
					isPublic = getInt(4) != 0,
				))
			} while (moveToNext())
		}

		close()

		return list.toList()
	}
}

package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Circuit

/**
 * The user's circuit with its climbs in circuit order; null when the user has no circuit with
 * this uuid (another user's circuit is not read).
 */
fun sqliteReadCircuit(sqliteDatabase: SQLiteDatabase, userId: Int, uuid: String): Circuit? {
	val climbsQuery: String = """
		SELECT climb_uuid
		  FROM circuits_climbs
		 WHERE circuit_uuid = ?
		 ORDER BY position ASC
	""".trimIndent()

	val climbUUIDs = mutableListOf<String>()

	with(sqliteDatabase.rawQuery(climbsQuery, arrayOf(uuid))) {
		if (moveToFirst()) {
			do {
				climbUUIDs.add(getString(0))
			} while (moveToNext())
		}

		close()
	}

	val query: String = """
		SELECT name, description, color, is_public, is_listed, created_at
		  FROM circuits
		 WHERE uuid = ?
		   AND user_id = ?
	""".trimIndent()

	val circuit: Circuit?

	with(sqliteDatabase.rawQuery(query, arrayOf(uuid, userId.toString()))) {
		circuit = if (moveToFirst()) Circuit(
			uuid = uuid,
			userId = userId,
			name = getString(0),
			description = getString(1),
			color = getString(2),
			isPublic = getInt(3) != 0,
			isListed = getInt(4) != 0,
			createdAt = getString(5),
			climbUUIDs = climbUUIDs.toList(),
		) else null

		close()
	}

	return circuit
}

/*
 * Looks up a climb's name by uuid and closes the cursor before returning.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

/**
 * Null when no climb has the uuid.
 */
fun sqliteReadClimbName(sqliteDatabase: SQLiteDatabase, uuid: String): String? {
	val query: String = """
		SELECT name
		  FROM climbs
		 WHERE uuid = ?
	""".trimIndent()

	with(sqliteDatabase.rawQuery(query, arrayOf(uuid))) {
		// Only the first matching row is read.
		val name = if (moveToFirst()) getString(0) else null

		close()

		return name
	}
}

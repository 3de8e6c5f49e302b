package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

/**
 * True when a climb other than excludingClimbUUID has exactly this name. Drafts and delisted
 * climbs count.
 */
fun sqliteReadClimbExistsWithName(sqliteDatabase: SQLiteDatabase, name: String, excludingClimbUUID: String): Boolean {
	val query: String = """
		SELECT 1
		  FROM climbs
		 WHERE name = ?
		   AND uuid != ?
		 LIMIT 1
	""".trimIndent()

	with(sqliteDatabase.rawQuery(query, arrayOf(name, excludingClimbUUID))) {
		val exists = moveToFirst()

		close()

		return exists
	}
}

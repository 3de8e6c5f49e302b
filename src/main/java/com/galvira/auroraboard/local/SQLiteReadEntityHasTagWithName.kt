package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

/**
 * True when the user has a listed tag of this name on the entity, for example "~flag" (liked)
 * or "~block" on a climb uuid. An unlisted tag is a withdrawn one.
 */
fun sqliteReadEntityHasTagWithName(sqliteDatabase: SQLiteDatabase, entityUUID: String, userId: Int, name: String): Boolean {
	val query: String = """
		SELECT 1
		  FROM tags
		 WHERE entity_uuid = ?
		   AND user_id = ?
		   AND name = ?
		   AND is_listed = 1
	""".trimIndent()

	with(sqliteDatabase.rawQuery(query, arrayOf(entityUUID, userId.toString(), name))) {
		val hasTag = moveToFirst()

		close()

		return hasTag
	}
}

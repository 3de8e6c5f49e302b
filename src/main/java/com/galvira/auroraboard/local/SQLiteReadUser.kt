package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.User

import org.json.JSONArray

/**
 * Null when the user has no row. permissions is stored as a JSON array of strings; a NULL column
 * reads as an empty list.
 */
fun sqliteReadUser(sqliteDatabase: SQLiteDatabase, id: Int): User? {
	val query: String = """
		SELECT username, permissions
		  FROM users
		 WHERE id = ?
	""".trimIndent()

	val user: User?

	with(sqliteDatabase.rawQuery(query, arrayOf(id.toString()))) {
		user = if (moveToFirst()) {
			val permissions = if (isNull(1)) JSONArray() else JSONArray(getString(1))
			User(
				id = id,
				username = getString(0),
				permissions = (0..<permissions.length()).map { permissions.getString(it) },
			)
		} else null

		close()
	}

	return user
}

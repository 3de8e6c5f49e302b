/*
 * Loads one user's user_syncs rows as UserSync values. The id is bound as a string parameter and
 * copied into each result, because the query selects only the table name and time.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.UserSync

fun sqliteReadUserSyncs(sqliteDatabase: SQLiteDatabase, userId: Int): List<UserSync> {
	val query: String = """
		SELECT table_name, last_synchronized_at
		  FROM user_syncs
		 WHERE user_id = ?
	""".trimIndent()

	with(sqliteDatabase.rawQuery(query, arrayOf(userId.toString()))) {
		val list = mutableListOf<UserSync>()

		// When no rows match, moveToFirst is false and the result is an empty list.
		if (moveToFirst()) {
			do {
				list.add(UserSync(
					userId = userId,
					tableName = getString(0),
					lastSynchronizedAt = getString(1),
				))
			} while (moveToNext())
		}

		close()

		return list.toList()
	}
}

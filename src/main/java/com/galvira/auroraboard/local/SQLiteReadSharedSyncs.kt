/*
 * Loads every shared_syncs row as a SharedSync, pairing each table name with its last synchronized
 * time.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.SharedSync

fun sqliteReadSharedSyncs(sqliteDatabase: SQLiteDatabase): List<SharedSync> {
	val query: String = """
		SELECT table_name, last_synchronized_at
		  FROM shared_syncs
	""".trimIndent()

	with(sqliteDatabase.rawQuery(query, arrayOf())) {
		val list = mutableListOf<SharedSync>()

		// moveToFirst is false on an empty table, so the loop is skipped and an empty list is
		// returned.
		if (moveToFirst()) {
			do {
				list.add(SharedSync(
					tableName = getString(0),
					lastSynchronizedAt = getString(1),
				))
			} while (moveToNext())
		}

		close()

		return list.toList()
	}
}

/*
 * Reads one attempt by id, or returns null when no row has that id; the id in the result is the
 * argument itself.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Attempt

fun sqliteReadAttempt(sqliteDatabase: SQLiteDatabase, id: Int): Attempt? {
    val query: String = """
        SELECT name, position
          FROM attempts
         WHERE id = ?
    """.trimIndent()

    // Only the first row is read; id is the primary key, so there is at most one.
    with(sqliteDatabase.rawQuery(query, arrayOf(id.toString()))) {
        val attempt = if (moveToFirst()) Attempt(
            id = id,
            name = getString(0),
            position = getInt(1),
        ) else null
        close()
        return attempt
    }
}

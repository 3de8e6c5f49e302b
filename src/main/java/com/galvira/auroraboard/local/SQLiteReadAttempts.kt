/*
 * Reads every attempt row in ascending position; an empty table gives an empty list.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Attempt

fun sqliteReadAttempts(sqliteDatabase: SQLiteDatabase): List<Attempt> {
    val query: String = """
        SELECT id, name, position
          FROM attempts
         ORDER BY position ASC
    """.trimIndent()

    // The query has no placeholders, so the bind array is empty. The cursor is closed before the
    // list is returned as a read-only copy.
    with(sqliteDatabase.rawQuery(query, arrayOf())) {
        val list = mutableListOf<Attempt>()
        if (moveToFirst()) {
            do {
                list.add(Attempt(
                    id = getInt(0),
                    name = getString(1),
                    position = getInt(2),
                ))
            } while (moveToNext())
        }
        close()
        return list.toList()
    }
}

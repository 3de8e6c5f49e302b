package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

/**
 * The hold-set mask of the given sets: their hsm bits ORed together (0 for none).
 */
fun sqliteReadHSM(sqliteDatabase: SQLiteDatabase, holdSetIds: Set<Int>): Int {
    val query: String = """
        SELECT hsm
          FROM sets
         WHERE id IN (${holdSetIds.joinToString(", ") { "?" }})
    """.trimIndent()

    with(sqliteDatabase.rawQuery(query, holdSetIds.map { it.toString() }.toTypedArray())) {
        var hsm = 0
        if (moveToFirst()) {
            do {
                hsm = hsm or getInt(0)
            } while (moveToNext())
        }
        close()
        return hsm
    }
}

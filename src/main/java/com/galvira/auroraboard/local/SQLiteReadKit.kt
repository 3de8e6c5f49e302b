/*
 * Looks up a kit's name by serial number and wraps it, with that serial number, in a Kit, or
 * returns null when no row matches.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Kit

fun sqliteReadKit(sqliteDatabase: SQLiteDatabase, serialNumber: String): Kit? {
    val query: String = """
        SELECT name
          FROM kits
         WHERE serial_number = ?
    """.trimIndent()

    with(sqliteDatabase.rawQuery(query, arrayOf(serialNumber))) {
        val kit = if (moveToFirst()) Kit(
            serialNumber = serialNumber,
            name = getString(0),
        ) else null
        close()
        return kit
    }
}

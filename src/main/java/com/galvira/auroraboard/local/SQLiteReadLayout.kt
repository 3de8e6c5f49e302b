/*
 * Reads one layout by id, listed or not, into a Layout; null when no row has the id.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Layout

fun sqliteReadLayout(sqliteDatabase: SQLiteDatabase, id: Int): Layout? {
    val query: String = """
        SELECT product_id, name, is_mirrored, is_listed
          FROM layouts
         WHERE id = ?
    """.trimIndent()

    with(sqliteDatabase.rawQuery(query, arrayOf(id.toString()))) {
        // is_mirrored and is_listed are integer flags, and any nonzero value reads as true.
        val layout = if (moveToFirst()) Layout(
            id = id,
            productId = getInt(0),
            name = getString(1),
            isMirrored = getInt(2) != 0,
            isListed = getInt(3) != 0,
        ) else null
        close()
        return layout
    }
}

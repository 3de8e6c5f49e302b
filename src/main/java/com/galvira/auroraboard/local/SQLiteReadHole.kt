/*
 * Reads one hole by id into a Hole, or null when no row has that id.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Hole

fun sqliteReadHole(sqliteDatabase: SQLiteDatabase, id: Int): Hole? {
    val query: String = """
        SELECT product_id, x, y, mirrored_hole_id, mirror_group
          FROM holes
         WHERE id = ?
    """.trimIndent()

    with(sqliteDatabase.rawQuery(query, arrayOf(id.toString()))) {
        // A NULL mirrored_hole_id is kept as null instead of being read by getInt as 0.
        val hole = if (moveToFirst()) Hole(
            id = id,
            productId = getInt(0),
            x = getInt(1),
            y = getInt(2),
            mirroredHoleId = if (isNull(3)) null else getInt(3),
            mirrorGroup = getInt(4),
        ) else null
        close()
        return hole
    }
}

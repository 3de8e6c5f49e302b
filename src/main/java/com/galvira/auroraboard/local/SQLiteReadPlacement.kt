/*
 * Reads one placement by id into a Placement, or null when no row has that id; the id is copied
 * from the argument.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Placement

fun sqliteReadPlacement(sqliteDatabase: SQLiteDatabase, id: Int): Placement? {
    val query: String = """
        SELECT layout_id, hole_id, set_id, default_placement_role_id
          FROM placements
         WHERE id = ?
    """.trimIndent()

    with(sqliteDatabase.rawQuery(query, arrayOf(id.toString()))) {
        // Columns are read by index, so they must stay in the SELECT order above.
        val placement = if (moveToFirst()) Placement(
            id = id,
            layoutId = getInt(0),
            holeId = getInt(1),
            setId = getInt(2),
            defaultPlacementRoleId = getInt(3),
        ) else null
        close()
        return placement
    }
}

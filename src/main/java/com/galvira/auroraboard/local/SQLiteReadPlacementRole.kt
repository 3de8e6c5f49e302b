/*
 * Reads one placement role by id, with its colours and position, into a PlacementRole; null when
 * no row has the id.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.PlacementRole

fun sqliteReadPlacementRole(sqliteDatabase: SQLiteDatabase, id: Int): PlacementRole? {
    val query: String = """
        SELECT product_id, name, led_color, screen_color, position
          FROM placement_roles
         WHERE id = ?
    """.trimIndent()

    with(sqliteDatabase.rawQuery(query, arrayOf(id.toString()))) {
        // The colours are read as the strings stored; position is the column that
        // sqliteReadPlacementRoles orders roles by within a product.
        val placementRole = if (moveToFirst()) PlacementRole(
            id = id,
            productId = getInt(0),
            name = getString(1),
            ledColor = getString(2),
            screenColor = getString(3),
            position = getInt(4),
        ) else null
        close()
        return placementRole
    }
}

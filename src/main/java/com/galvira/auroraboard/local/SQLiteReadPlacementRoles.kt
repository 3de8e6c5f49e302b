/*
 * Reads the whole placement_roles table, across all products, into a list in one query.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.PlacementRole

/**
 * Every role of every product, ordered by product and then by position.
 */
fun sqliteReadPlacementRoles(sqliteDatabase: SQLiteDatabase): List<PlacementRole> {
    // Roles of one product sit next to each other; within a product, rows with equal position have
    // no guaranteed order.
    val query: String = """
        SELECT id, product_id, name, led_color, screen_color, position
          FROM placement_roles
         ORDER BY product_id ASC, position ASC
    """.trimIndent()

    with(sqliteDatabase.rawQuery(query, arrayOf())) {
        val list = mutableListOf<PlacementRole>()
        // An empty table skips the loop and yields an empty list.
        if (moveToFirst()) {
            do {
                list.add(PlacementRole(
                    id = getInt(0),
                    productId = getInt(1),
                    name = getString(2),
                    ledColor = getString(3),
                    screenColor = getString(4),
                    position = getInt(5),
                ))
            } while (moveToNext())
        }
        close()
        return list.toList()
    }
}

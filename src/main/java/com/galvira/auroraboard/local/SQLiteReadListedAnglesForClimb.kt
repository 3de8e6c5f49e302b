/*
 * Resolves a climb's angles through its layout's product in one joined query and returns them in
 * ascending order.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

/**
 * The listed angles of the product whose layout the climb is set on.
 */
fun sqliteReadListedAnglesForClimb(sqliteDatabase: SQLiteDatabase, climbUUID: String): List<Int> {
    // An unknown uuid, a missing layout or a product without listed angles all yield no rows, so
    // the result is an empty list rather than null.
    val query: String = """
        SELECT products_angles.angle
          FROM climbs
          JOIN layouts ON layouts.id = climbs.layout_id
          JOIN products_angles ON products_angles.product_id = layouts.product_id
         WHERE climbs.uuid = ?
           AND products_angles.is_listed = 1
         ORDER BY products_angles.angle ASC
    """.trimIndent()

    with(sqliteDatabase.rawQuery(query, arrayOf(climbUUID))) {
        val list = mutableListOf<Int>()
        if (moveToFirst()) {
            do {
                list.add(getInt(0))
            } while (moveToNext())
        }
        close()
        return list.toList()
    }
}

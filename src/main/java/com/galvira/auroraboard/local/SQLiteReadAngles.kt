/*
 * Reads the angles listed for a product in ascending order; a product with no products_angles rows
 * gives an empty list.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

fun sqliteReadAngles(sqliteDatabase: SQLiteDatabase, productId: Int): List<Int> {
    val query: String = """
        SELECT angle
          FROM products_angles
         WHERE product_id = ?
         ORDER BY angle ASC
    """.trimIndent()

    // The product id is bound as text, and the INTEGER column compares it as a number.
    with(sqliteDatabase.rawQuery(query, arrayOf(productId.toString()))) {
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

/*
 * Reads one product by id into a Product, or null when no row has the id.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Product

fun sqliteReadProduct(sqliteDatabase: SQLiteDatabase, id: Int): Product? {
    val query: String = """
        SELECT name, min_count_in_frame, max_count_in_frame, is_listed
          FROM products
         WHERE id = ?
    """.trimIndent()

    with(sqliteDatabase.rawQuery(query, arrayOf(id.toString()))) {
        // The frame count limits are read as stored, and a nonzero is_listed reads as true.
        val product = if (moveToFirst()) Product(
            id = id,
            name = getString(0),
            minCountInFrame = getInt(1),
            maxCountInFrame = getInt(2),
            isListed = getInt(3) != 0,
        ) else null
        close()
        return product
    }
}

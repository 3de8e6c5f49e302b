/*
 * Reads one product size by id, listed or not, into a ProductSize with its edges, texts and image
 * filename; null when no row has the id.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.ProductSize

fun sqliteReadProductSize(sqliteDatabase: SQLiteDatabase, id: Int): ProductSize? {
    val query: String = """
        SELECT product_id, edge_left, edge_right, edge_bottom, edge_top, name, description, image_filename, is_listed
          FROM product_sizes
         WHERE id = ?
    """.trimIndent()

    with(sqliteDatabase.rawQuery(query, arrayOf(id.toString()))) {
        // These edges are what sqliteReadSetters compares climb edges against; is_listed at index
        // 8 reads as true when nonzero.
        val productSize = if (moveToFirst()) ProductSize(
            id = id,
            productId = getInt(0),
            edgeLeft = getInt(1),
            edgeRight = getInt(2),
            edgeBottom = getInt(3),
            edgeTop = getInt(4),
            name = getString(5),
            description = getString(6),
            imageFilename = getString(7),
            isListed = getInt(8) != 0,
        ) else null
        close()
        return productSize
    }
}

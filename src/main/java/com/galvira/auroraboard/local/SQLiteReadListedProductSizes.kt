/*
 * Lists the listed sizes of one product in id order. It reads the same columns as
 * sqliteReadProductSize, except product_id and is_listed.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.ProductSize

fun sqliteReadListedProductSizes(sqliteDatabase: SQLiteDatabase, productId: Int): List<ProductSize> {
    val query: String = """
        SELECT id, edge_left, edge_right, edge_bottom, edge_top, name, description, image_filename
          FROM product_sizes
         WHERE product_id = ?
           AND is_listed = 1
         ORDER BY id ASC
    """.trimIndent()

    // An unknown product id, or one without listed sizes, gives an empty list.
    with(sqliteDatabase.rawQuery(query, arrayOf(productId.toString()))) {
        val list = mutableListOf<ProductSize>()
        if (moveToFirst()) {
            do {
                // productId comes from the argument that the WHERE clause matched, and isListed is
                // true for every row the filter lets through.
                list.add(ProductSize(
                    id = getInt(0),
                    productId = productId,
                    edgeLeft = getInt(1),
                    edgeRight = getInt(2),
                    edgeBottom = getInt(3),
                    edgeTop = getInt(4),
                    name = getString(5),
                    description = getString(6),
                    imageFilename = getString(7),
                    isListed = true,
                ))
            } while (moveToNext())
        }
        close()
        return list.toList()
    }
}

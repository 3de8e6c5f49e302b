/*
 * Reads the product_sizes_layouts_sets rows of one product size and layout, including unlisted
 * ones, each with its set id and image filename.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.ProductSizeLayoutHoldSet

/**
 * The hold-set image rows of this product size and layout, in table (id) order.
 */
fun sqliteReadProductSizeLayoutHoldSets(sqliteDatabase: SQLiteDatabase, productSizeId: Int, layoutId: Int): List<ProductSizeLayoutHoldSet> {
    // Unlike sqliteReadListedHoldSets, this query applies no is_listed filter and no DISTINCT, so
    // a set with several image rows appears once per row.
    val query: String = """
        SELECT id, set_id, image_filename, is_listed
          FROM product_sizes_layouts_sets
         WHERE product_size_id = ?
           AND layout_id = ?
         ORDER BY id ASC
    """.trimIndent()

    with(sqliteDatabase.rawQuery(query, arrayOf(productSizeId.toString(), layoutId.toString()))) {
        val list = mutableListOf<ProductSizeLayoutHoldSet>()
        if (moveToFirst()) {
            do {
                // productSizeId and layoutId are copied from the arguments that the WHERE clause
                // matched.
                list.add(ProductSizeLayoutHoldSet(
                    id = getInt(0),
                    productSizeId = productSizeId,
                    layoutId = layoutId,
                    setId = getInt(1),
                    imageFilename = getString(2),
                    isListed = getInt(3) != 0,
                ))
            } while (moveToNext())
        }
        close()
        return list.toList()
    }
}

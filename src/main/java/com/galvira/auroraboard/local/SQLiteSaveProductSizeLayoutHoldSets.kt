/*
 * Writes rows that join a product size, a layout and a set to an image filename and a listed flag.
 * It uses INSERT OR REPLACE through one statement reused for every row in a single transaction.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.ProductSizeLayoutHoldSet

fun sqliteSaveProductSizeLayoutHoldSets(sqliteDatabase: SQLiteDatabase, productSizeLayoutHoldSets: List<ProductSizeLayoutHoldSet>) {
    // An empty list returns before the statement is compiled or the transaction begins.
    if (productSizeLayoutHoldSets.size < 1) return
    val insertProductSizeLayoutHoldSets = sqliteDatabase.compileStatement("INSERT OR REPLACE INTO product_sizes_layouts_sets (id, product_size_id, layout_id, set_id, image_filename, is_listed) VALUES (?, ?, ?, ?, ?, ?)")

    // One transaction: a failed insert throws and rolls back the whole list.
    sqliteDatabase.beginTransaction()
    try {
        for (productSizeLayoutHoldSet in productSizeLayoutHoldSets) {
            insertProductSizeLayoutHoldSets.clearBindings()
            insertProductSizeLayoutHoldSets.bindString(1, productSizeLayoutHoldSet.id.toString())
            insertProductSizeLayoutHoldSets.bindString(2, productSizeLayoutHoldSet.productSizeId.toString())
            insertProductSizeLayoutHoldSets.bindString(3, productSizeLayoutHoldSet.layoutId.toString())
            insertProductSizeLayoutHoldSets.bindString(4, productSizeLayoutHoldSet.setId.toString())
            // imageFilename is stored as given; nothing here checks that the file exists.
            insertProductSizeLayoutHoldSets.bindString(5, productSizeLayoutHoldSet.imageFilename)
            // isListed is stored as text 1 or 0; for example, false becomes 0.
            insertProductSizeLayoutHoldSets.bindString(6, if (productSizeLayoutHoldSet.isListed) "1" else "0")
            if (insertProductSizeLayoutHoldSets.executeInsert() == -1L) throw RuntimeException("sqliteSaveProductSizeLayoutHoldSets: Could not save product size layout hold set.")
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    // Closed after endTransaction, on the success path only.
    insertProductSizeLayoutHoldSets.close()
}

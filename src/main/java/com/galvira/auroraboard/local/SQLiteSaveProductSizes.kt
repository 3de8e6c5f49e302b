/*
 * Writes product sizes with INSERT OR REPLACE in one transaction. Each size's four edge values,
 * name, description, image filename and listed flag are all bound as text through one reused
 * statement.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.ProductSize

fun sqliteSaveProductSizes(sqliteDatabase: SQLiteDatabase, productSizes: List<ProductSize>) {
    // With no sizes, nothing is compiled and no transaction is opened.
    if (productSizes.size < 1) return
    val insertProductSizes = sqliteDatabase.compileStatement("INSERT OR REPLACE INTO product_sizes (id, product_id, edge_left, edge_right, edge_bottom, edge_top, name, description, image_filename, is_listed) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")

    // One transaction: a failed insert throws and rolls back the whole list.
    sqliteDatabase.beginTransaction()
    try {
        for (productSize in productSizes) {
            insertProductSizes.clearBindings()
            insertProductSizes.bindString(1, productSize.id.toString())
            insertProductSizes.bindString(2, productSize.productId.toString())
            // The four edges are bound in the order left, right, bottom, top, matching the
            // statement's column list.
            insertProductSizes.bindString(3, productSize.edgeLeft.toString())
            insertProductSizes.bindString(4, productSize.edgeRight.toString())
            insertProductSizes.bindString(5, productSize.edgeBottom.toString())
            insertProductSizes.bindString(6, productSize.edgeTop.toString())
            insertProductSizes.bindString(7, productSize.name)
            insertProductSizes.bindString(8, productSize.description)
            insertProductSizes.bindString(9, productSize.imageFilename)
            // isListed becomes 1 or 0.
            insertProductSizes.bindString(10, if (productSize.isListed) "1" else "0")
            if (insertProductSizes.executeInsert() == -1L) throw RuntimeException("sqliteSaveProductSizes: Could not save product size.")
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    // Reached only when every size was written and the transaction committed.
    insertProductSizes.close()
}

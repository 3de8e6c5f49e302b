/*
 * Upserts product rows into the products table, one per list element, through one compiled
 * statement that is reused for each product inside a single transaction.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Product

fun sqliteSaveProducts(sqliteDatabase: SQLiteDatabase, products: List<Product>) {
    // An empty list returns before any statement is compiled or any transaction is opened.
    if (products.size < 1) return
    val insertProducts = sqliteDatabase.compileStatement("INSERT OR REPLACE INTO products (id, name, min_count_in_frame, max_count_in_frame, is_listed) VALUES (?, ?, ?, ?, ?)")

    // One transaction: a failed insert throws and rolls back the whole list.
    sqliteDatabase.beginTransaction()
    try {
        for (product in products) {
            // Clearing the bindings keeps the previous product's values out of this row.
            insertProducts.clearBindings()
            insertProducts.bindString(1, product.id.toString())
            insertProducts.bindString(2, product.name)
            insertProducts.bindString(3, product.minCountInFrame.toString())
            insertProducts.bindString(4, product.maxCountInFrame.toString())
            // The boolean is bound as the text "1" or "0".
            insertProducts.bindString(5, if (product.isListed) "1" else "0")
            if (insertProducts.executeInsert() == -1L) throw RuntimeException("sqliteSaveProducts: Could not save product.")
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    insertProducts.close()
}

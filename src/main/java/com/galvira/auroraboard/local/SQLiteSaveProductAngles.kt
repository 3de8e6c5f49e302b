/*
 * Writes product and angle pairs with a listed flag using INSERT OR REPLACE in one transaction. No
 * id column is written, so which row a pair replaces depends on the table's unique keys.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.ProductAngle

fun sqliteSaveProductAngles(sqliteDatabase: SQLiteDatabase, productAngles: List<ProductAngle>) {
    // Empty input compiles nothing.
    if (productAngles.size < 1) return
    val insertProductAngles = sqliteDatabase.compileStatement("INSERT OR REPLACE INTO products_angles (product_id, angle, is_listed) VALUES (?, ?, ?)")

    // One transaction: a failed insert throws and rolls back the whole list.
    sqliteDatabase.beginTransaction()
    try {
        for (productAngle in productAngles) {
            insertProductAngles.clearBindings()
            insertProductAngles.bindString(1, productAngle.productId.toString())
            insertProductAngles.bindString(2, productAngle.angle.toString())
            // isListed becomes text 1 or 0.
            insertProductAngles.bindString(3, if (productAngle.isListed) "1" else "0")
            if (insertProductAngles.executeInsert() == -1L) throw RuntimeException("sqliteSaveProductAngles: Could not save product angle.")
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    // Reached only when no insert threw.
    insertProductAngles.close()
}

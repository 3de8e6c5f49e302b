/*
 * Writes holds with INSERT OR REPLACE, binding id, product_id, shape_id and name through one
 * statement reused per row inside a single transaction.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Hold

fun sqliteSaveHolds(sqliteDatabase: SQLiteDatabase, holds: List<Hold>) {
    if (holds.size < 1) return
    val insertHolds = sqliteDatabase.compileStatement("INSERT OR REPLACE INTO holds (id, product_id, shape_id, name) VALUES (?, ?, ?, ?)")

    // One transaction: a failed insert throws and rolls back the whole list.
    sqliteDatabase.beginTransaction()
    try {
        for (hold in holds) {
            // clearBindings resets the previous hold's values before the next four are bound.
            insertHolds.clearBindings()
            insertHolds.bindString(1, hold.id.toString())
            insertHolds.bindString(2, hold.productId.toString())
            insertHolds.bindString(3, hold.shapeId.toString())
            insertHolds.bindString(4, hold.name)
            if (insertHolds.executeInsert() == -1L) throw RuntimeException("sqliteSaveHolds: Could not save hold.")
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    // Closed after the transaction ends; when an insert throws, the exception propagates before
    // this line.
    insertHolds.close()
}

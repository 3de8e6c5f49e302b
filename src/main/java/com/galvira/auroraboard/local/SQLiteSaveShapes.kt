/*
 * Upserts shape rows (id and name) with one reused compiled statement, all inside a single
 * transaction.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Shape

fun sqliteSaveShapes(sqliteDatabase: SQLiteDatabase, shapes: List<Shape>) {
    // An empty list touches the database not at all.
    if (shapes.size < 1) return
    val insertShapes = sqliteDatabase.compileStatement("INSERT OR REPLACE INTO shapes (id, name) VALUES (?, ?)")

    // One transaction: a failed insert throws and rolls back the whole list.
    sqliteDatabase.beginTransaction()
    try {
        for (shape in shapes) {
            insertShapes.clearBindings()
            // The id is bound as its decimal string, so id 3 becomes "3".
            insertShapes.bindString(1, shape.id.toString())
            insertShapes.bindString(2, shape.name)
            if (insertShapes.executeInsert() == -1L) throw RuntimeException("sqliteSaveShapes: Could not save shape.")
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    insertShapes.close()
}

package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Layout

/**
 * Writes layouts with INSERT OR REPLACE through one reused statement in a single transaction. Ids
 * are stored as text and the two flags as text 1 or 0.
 */
fun sqliteSaveLayouts(sqliteDatabase: SQLiteDatabase, layouts: List<Layout>) {
    // With no rows, no statement is compiled and no transaction is opened.
    if (layouts.size < 1) return
    val insertLayouts = sqliteDatabase.compileStatement("INSERT OR REPLACE INTO layouts (id, product_id, name, is_mirrored, is_listed) VALUES (?, ?, ?, ?, ?)")

    // One transaction: a failed insert throws and rolls back the whole list.
    sqliteDatabase.beginTransaction()
    try {
        for (layout in layouts) {
            insertLayouts.clearBindings()
            insertLayouts.bindString(1, layout.id.toString())
            insertLayouts.bindString(2, layout.productId.toString())
            insertLayouts.bindString(3, layout.name)
            // isMirrored and isListed map true to 1 and false to 0; for example, a listed,
            // unmirrored layout stores 0 and 1.
            insertLayouts.bindString(4, if (layout.isMirrored) "1" else "0")
            insertLayouts.bindString(5, if (layout.isListed) "1" else "0")
            if (insertLayouts.executeInsert() == -1L) throw RuntimeException("sqliteSaveLayouts: Could not save layout.")
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    insertLayouts.close()
}

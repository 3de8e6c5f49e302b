/*
 * Writes hold sets into the sets table with INSERT OR REPLACE, using one compiled statement reused
 * per row, with id and hsm bound as text.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.HoldSet

fun sqliteSaveHoldSets(sqliteDatabase: SQLiteDatabase, holdSets: List<HoldSet>) {
    // An empty list returns before anything is compiled or a transaction begins.
    if (holdSets.size < 1) return
    val insertHoldSets = sqliteDatabase.compileStatement("INSERT OR REPLACE INTO sets (id, name, hsm) VALUES (?, ?, ?)")

    // One transaction: a failed insert throws and rolls back the whole list.
    sqliteDatabase.beginTransaction()
    try {
        for (holdSet in holdSets) {
            insertHoldSets.clearBindings()
            insertHoldSets.bindString(1, holdSet.id.toString())
            insertHoldSets.bindString(2, holdSet.name)
            insertHoldSets.bindString(3, holdSet.hsm.toString())
            if (insertHoldSets.executeInsert() == -1L) throw RuntimeException("sqliteSaveHoldSets: Could not save hold set.")
        }
        // Marks success only after every row was written, so endTransaction below commits instead
        // of rolling back.
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    insertHoldSets.close()
}

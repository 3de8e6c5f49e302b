/*
 * Writes kits with INSERT OR REPLACE in one transaction. serial_number is bound as the given
 * string, with no numeric conversion, alongside the name.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Kit

fun sqliteSaveKits(sqliteDatabase: SQLiteDatabase, kits: List<Kit>) {
    // Empty input returns early, so no transaction is opened.
    if (kits.size < 1) return
    val insertKits = sqliteDatabase.compileStatement("INSERT OR REPLACE INTO kits (serial_number, name) VALUES (?, ?)")

    // One transaction: a failed insert throws and rolls back the whole list.
    sqliteDatabase.beginTransaction()
    try {
        for (kit in kits) {
            insertKits.clearBindings()
            insertKits.bindString(1, kit.serialNumber)
            insertKits.bindString(2, kit.name)
            if (insertKits.executeInsert() == -1L) throw RuntimeException("sqliteSaveKits: Could not save kit.")
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    // Reached only when every kit was written without an exception.
    insertKits.close()
}

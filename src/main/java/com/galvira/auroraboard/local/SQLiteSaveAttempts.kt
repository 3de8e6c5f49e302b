/*
 * Writes attempts with INSERT OR REPLACE through one compiled statement reused for every row,
 * binding id and position as text.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Attempt

fun sqliteSaveAttempts(sqliteDatabase: SQLiteDatabase, attempts: List<Attempt>) {
    // An empty list returns before the statement is compiled or a transaction is opened.
    if (attempts.size < 1) return
    val insertAttempts = sqliteDatabase.compileStatement("INSERT OR REPLACE INTO attempts (id, name, position) VALUES (?, ?, ?)")

    // One transaction: a failed insert throws and rolls back the whole list.
    sqliteDatabase.beginTransaction()
    try {
        for (attempt in attempts) {
            insertAttempts.clearBindings()
            insertAttempts.bindString(1, attempt.id.toString())
            insertAttempts.bindString(2, attempt.name)
            insertAttempts.bindString(3, attempt.position.toString())
            // executeInsert returns -1 when no row was written; the throw then skips
            // setTransactionSuccessful below.
            if (insertAttempts.executeInsert() == -1L) throw RuntimeException("sqliteSaveAttempts: Could not save attempt.")
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    // Reached only when the transaction block completes without throwing.
    insertAttempts.close()
}

package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.SharedSync

/**
 * One row per table; a newer timestamp replaces the older one.
 */
fun sqliteSaveSharedSyncs(sqliteDatabase: SQLiteDatabase, sharedSyncs: List<SharedSync>) {
    if (sharedSyncs.size < 1) return
    val insertSharedSyncs = sqliteDatabase.compileStatement("INSERT OR REPLACE INTO shared_syncs (table_name, last_synchronized_at) VALUES (?, ?)")

    // One transaction: a failed insert throws and rolls back the whole list.
    sqliteDatabase.beginTransaction()
    try {
        for (sharedSync in sharedSyncs) {
            insertSharedSyncs.clearBindings()
            insertSharedSyncs.bindString(1, sharedSync.tableName)
            insertSharedSyncs.bindString(2, sharedSync.lastSynchronizedAt)
            if (insertSharedSyncs.executeInsert() == -1L) throw RuntimeException("sqliteSaveSharedSyncs: Could not save shared sync.")
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    insertSharedSyncs.close()
}

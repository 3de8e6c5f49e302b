package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.UserSync

/**
 * One row per user and table; a newer timestamp replaces the older one.
 */
fun sqliteSaveUserSyncs(sqliteDatabase: SQLiteDatabase, userSyncs: List<UserSync>) {
    if (userSyncs.size < 1) return
    val insertUserSyncs = sqliteDatabase.compileStatement("INSERT OR REPLACE INTO user_syncs (user_id, table_name, last_synchronized_at) VALUES (?, ?, ?)")

    // One transaction: a failed insert throws and rolls back the whole list.
    sqliteDatabase.beginTransaction()
    try {
        for (userSync in userSyncs) {
            insertUserSyncs.clearBindings()
            insertUserSyncs.bindString(1, userSync.userId.toString())
            insertUserSyncs.bindString(2, userSync.tableName)
            insertUserSyncs.bindString(3, userSync.lastSynchronizedAt)
            if (insertUserSyncs.executeInsert() == -1L) throw RuntimeException("sqliteSaveUserSyncs: Could not save user sync.")
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    insertUserSyncs.close()
}

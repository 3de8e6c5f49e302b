package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.User

import org.json.JSONArray

/**
 * Permissions are stored as a JSON array of strings, e.g. ["benchmark","view_bids"]; null
 * permissions are stored as NULL.
 */
fun sqliteSaveUsers(sqliteDatabase: SQLiteDatabase, users: List<User>) {
    if (users.size < 1) return
    val insertUsers = sqliteDatabase.compileStatement("INSERT OR REPLACE INTO users (id, username, permissions) VALUES (?, ?, ?)")

    // One transaction: a failed insert throws and rolls back the whole list.
    sqliteDatabase.beginTransaction()
    try {
        for (user in users) {
            insertUsers.clearBindings()
            insertUsers.bindString(1, user.id.toString())
            insertUsers.bindString(2, user.username)
            if (user.permissions == null) {
                insertUsers.bindNull(3)
            } else {
                insertUsers.bindString(3, JSONArray(user.permissions).toString())
            }
            if (insertUsers.executeInsert() == -1L) throw RuntimeException("sqliteSaveUsers: Could not save user.")
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    insertUsers.close()
}

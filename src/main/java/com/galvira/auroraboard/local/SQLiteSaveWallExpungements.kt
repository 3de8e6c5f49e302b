/*
 * Upserts wall expungement rows by wall uuid with one reused compiled statement, all in one
 * transaction, binding SQL NULL wherever createdAt or the rejection code is missing.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.WallExpungement

/**
 * An expungement the server accepted comes back with created_at set, which stops its re-push.
 */
fun sqliteSaveWallExpungements(sqliteDatabase: SQLiteDatabase, wallExpungements: List<WallExpungement>) {
    // An empty list opens no transaction and compiles nothing.
    if (wallExpungements.size < 1) return
    // INSERT OR REPLACE lets a row coming back from the server overwrite a local row that
    // conflicts on a unique key.
    val insertWallExpungements = sqliteDatabase.compileStatement("INSERT OR REPLACE INTO wall_expungements (wall_uuid, created_at, rejection_reason_code) VALUES (?, ?, ?)")

    // One transaction: a failed insert throws and rolls back the whole list.
    sqliteDatabase.beginTransaction()
    try {
        for (wallExpungement in wallExpungements) {
            insertWallExpungements.clearBindings()
            insertWallExpungements.bindString(1, wallExpungement.wallUUID)
            // A null createdAt stores NULL, leaving the row still due to be pushed.
            if (wallExpungement.createdAt == null) {
                insertWallExpungements.bindNull(2)
            } else {
                insertWallExpungements.bindString(2, wallExpungement.createdAt)
            }
            // A present code is bound as text, so 4 becomes "4"; a null code stores NULL.
            if (wallExpungement.rejectionReasonCode == null) {
                insertWallExpungements.bindNull(3)
            } else {
                insertWallExpungements.bindString(3, wallExpungement.rejectionReasonCode.toString())
            }
            if (insertWallExpungements.executeInsert() == -1L) throw RuntimeException("sqliteSaveWallExpungements: Could not save wall expungement.")
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    insertWallExpungements.close()
}

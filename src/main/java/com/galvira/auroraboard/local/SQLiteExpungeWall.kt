package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

/**
 * Adds a wall_expungements row with no created_at, which hides the wall from the listed walls and
 * marks the expungement for the next sync. Expunging the same wall again changes nothing.
 */
fun sqliteExpungeWall(sqliteDatabase: SQLiteDatabase, wallUUID: String) {
    val statement = sqliteDatabase.compileStatement(
        "INSERT OR IGNORE INTO wall_expungements (wall_uuid, created_at, rejection_reason_code) VALUES (?, NULL, NULL)",
    )
    statement.bindString(1, wallUUID)
    statement.executeInsert()
    statement.close()
}

package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

/**
 * Gives every climb of the layout a new random position, 0 to n - 1, for the "random" sort.
 * Positions of other layouts' climbs stay as they are.
 */
fun sqliteShuffleClimbs(sqliteDatabase: SQLiteDatabase, layoutID: Int) {
    val climbUUIDs = mutableListOf<String>()
    with(sqliteDatabase.rawQuery("SELECT uuid FROM climbs WHERE layout_id = ?", arrayOf(layoutID.toString()))) {
        if (moveToFirst()) do {
            climbUUIDs.add(getString(0))
        } while (moveToNext())
        close()
    }
    climbUUIDs.shuffle()

    val insertPositions = sqliteDatabase.compileStatement(
        "INSERT OR REPLACE INTO climb_random_positions (climb_uuid, position) VALUES (?, ?)",
    )
    sqliteDatabase.beginTransaction()
    try {
        for ((position, climbUUID) in climbUUIDs.withIndex()) {
            insertPositions.clearBindings()
            insertPositions.bindString(1, climbUUID)
            insertPositions.bindString(2, position.toString())
            if (insertPositions.executeInsert() == -1L) {
                throw RuntimeException("sqliteShuffleClimbs: Could not save climb position.")
            }
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    insertPositions.close()
}

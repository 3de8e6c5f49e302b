package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Placement

/**
 * Writes placements with INSERT OR REPLACE in one transaction. Each row links an id to a layout, a
 * hole, a set and a default placement role, with every value bound as text.
 */
fun sqliteSavePlacements(sqliteDatabase: SQLiteDatabase, placements: List<Placement>) {
    // An empty list returns before any statement exists.
    if (placements.size < 1) return
    val insertPlacements = sqliteDatabase.compileStatement("INSERT OR REPLACE INTO placements (id, layout_id, hole_id, set_id, default_placement_role_id) VALUES (?, ?, ?, ?, ?)")

    // One transaction: a failed insert throws and rolls back the whole list.
    sqliteDatabase.beginTransaction()
    try {
        for (placement in placements) {
            // Bindings are cleared for each placement so that no value from the previous row is
            // reused.
            insertPlacements.clearBindings()
            insertPlacements.bindString(1, placement.id.toString())
            insertPlacements.bindString(2, placement.layoutId.toString())
            insertPlacements.bindString(3, placement.holeId.toString())
            insertPlacements.bindString(4, placement.setId.toString())
            insertPlacements.bindString(5, placement.defaultPlacementRoleId.toString())
            if (insertPlacements.executeInsert() == -1L) throw RuntimeException("sqliteSavePlacements: Could not save placement.")
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    insertPlacements.close()
}

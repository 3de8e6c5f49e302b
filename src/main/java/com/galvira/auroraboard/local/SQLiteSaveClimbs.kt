/*
 * Upserts climbs and replaces each one's placement rows, using three statements compiled once and
 * reused for every climb. For each climb, the climbs row is written, its existing
 * climbs_placements rows are deleted, and the placements from the list are inserted. All of this
 * happens inside one transaction, so a failure leaves no climb half written.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Climb

/**
 * Writes every climb and its placements in one transaction. Drafts and unlisted climbs are stored
 * too, with is_draft and is_listed as given.
 */
fun sqliteSaveClimbs(sqliteDatabase: SQLiteDatabase, climbs: List<Climb>) {
    // An empty list returns before any statement is compiled.
    if (climbs.size < 1) return
    val insertClimbs = sqliteDatabase.compileStatement(
        "INSERT OR REPLACE INTO climbs (uuid, layout_id, setter_id, setter_username, name, description, hsm, edge_left, edge_right, edge_bottom, edge_top, frames_count, frames_pace, is_draft, is_listed, created_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
    )
    val deletePlacements = sqliteDatabase.compileStatement("DELETE FROM climbs_placements WHERE climb_uuid = ?")
    // A plain INSERT, unlike the climbs statement; it depends on the delete for the same climb
    // having run first.
    val insertPlacements = sqliteDatabase.compileStatement(
        "INSERT INTO climbs_placements (climb_uuid, placement_id, placement_role_id, frame) VALUES (?, ?, ?, ?)",
    )

    sqliteDatabase.beginTransaction()
    try {
        for (climb in climbs) {
            insertClimbs.clearBindings()
            insertClimbs.bindString(1, climb.uuid)
            insertClimbs.bindString(2, climb.layoutId.toString())
            insertClimbs.bindString(3, climb.setterId.toString())
            insertClimbs.bindString(4, climb.setterUsername)
            insertClimbs.bindString(5, climb.name)
            insertClimbs.bindString(6, climb.description)
            insertClimbs.bindString(7, climb.hsm.toString())
            insertClimbs.bindString(8, climb.edgeLeft.toString())
            insertClimbs.bindString(9, climb.edgeRight.toString())
            insertClimbs.bindString(10, climb.edgeBottom.toString())
            insertClimbs.bindString(11, climb.edgeTop.toString())
            insertClimbs.bindString(12, climb.framesCount.toString())
            insertClimbs.bindString(13, climb.framesPace.toString())
            // Flags are stored as text 1 or 0; for example, a listed draft gets 1 and 1.
            insertClimbs.bindString(14, if (climb.isDraft) "1" else "0")
            insertClimbs.bindString(15, if (climb.isListed) "1" else "0")
            insertClimbs.bindString(16, climb.createdAt)
            // On -1 the throw skips setTransactionSuccessful, so endTransaction rolls back every
            // climb and placement written so far in this call.
            if (insertClimbs.executeInsert() == -1L) throw RuntimeException("sqliteSaveClimbs: Could not save climb.")

            // Old placements are removed first, so the stored ones match climb.placements exactly.
            deletePlacements.clearBindings()
            deletePlacements.bindString(1, climb.uuid)
            deletePlacements.executeUpdateDelete()
            // An empty placements list leaves the climb with no stored placements after the
            // delete.
            for (placement in climb.placements) {
                insertPlacements.clearBindings()
                insertPlacements.bindString(1, climb.uuid)
                insertPlacements.bindString(2, placement.placementId.toString())
                insertPlacements.bindString(3, placement.roleId.toString())
                insertPlacements.bindString(4, placement.frame.toString())
                if (insertPlacements.executeInsert() == -1L) {
                    throw RuntimeException("sqliteSaveClimbs: Could not save climb placement.")
                }
            }
        }
        // Marks the transaction for commit only after every climb and its placements were written.
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    // Reached only when no write threw.
    insertClimbs.close()
    deletePlacements.close()
    insertPlacements.close()
}

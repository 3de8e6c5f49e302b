/*
 * Writes holes with INSERT OR REPLACE in one transaction. Coordinates are stored as text, and a
 * hole's optional mirror partner is stored as NULL when absent.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Hole

fun sqliteSaveHoles(sqliteDatabase: SQLiteDatabase, holes: List<Hole>) {
    if (holes.size < 1) return
    val insertHoles = sqliteDatabase.compileStatement("INSERT OR REPLACE INTO holes (id, product_id, x, y, mirrored_hole_id, mirror_group) VALUES (?, ?, ?, ?, ?, ?)")

    // One transaction: a failed insert throws and rolls back the whole list.
    sqliteDatabase.beginTransaction()
    try {
        for (hole in holes) {
            insertHoles.clearBindings()
            insertHoles.bindString(1, hole.id.toString())
            insertHoles.bindString(2, hole.productId.toString())
            insertHoles.bindString(3, hole.x.toString())
            insertHoles.bindString(4, hole.y.toString())
            // mirroredHoleId may be null; bindNull stores SQL NULL rather than the text "null"
            // that toString would produce.
            if (hole.mirroredHoleId == null) {
                insertHoles.bindNull(5)
            } else {
                insertHoles.bindString(5, hole.mirroredHoleId.toString())
            }
            // mirrorGroup is bound for every hole, unlike mirroredHoleId.
            insertHoles.bindString(6, hole.mirrorGroup.toString())
            // A -1 result ends the loop by throwing, so no later hole is attempted.
            if (insertHoles.executeInsert() == -1L) throw RuntimeException("sqliteSaveHoles: Could not save hole.")
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    insertHoles.close()
}

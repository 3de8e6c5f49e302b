/*
 * Upserts a batch of walls into SQLite and rewrites each wall's hold-set links, all inside one
 * transaction. Three statements are compiled once and reused for every wall. For each wall, its
 * row is inserted or replaced, every walls_sets row for its uuid is deleted, and one row is added
 * per entry in holdSetIds. A failed insert throws, which skips setTransactionSuccessful, so
 * endTransaction rolls the whole batch back.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Wall

fun sqliteSaveWalls(sqliteDatabase: SQLiteDatabase, walls: List<Wall>) {
    // An empty list returns before any statement is compiled or a transaction is opened.
    if (walls.count() < 1) {
        return
    }

    val insertStatement = sqliteDatabase.compileStatement(
        "INSERT OR REPLACE INTO walls (uuid, user_id, name, product_id, is_adjustable, angle, layout_id, product_size_id, hsm, serial_number, created_at, rejection_reason_code) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
    )
    val deleteSetsStatement = sqliteDatabase.compileStatement(
        "DELETE FROM walls_sets WHERE wall_uuid = ?",
    )
    val insertSetStatement = sqliteDatabase.compileStatement(
        "INSERT INTO walls_sets (wall_uuid, set_id) VALUES (?, ?)",
    )

    sqliteDatabase.beginTransaction()

    try {

        for (wall in walls) {

            // Clears the values bound for the previous wall. Every value below is bound as text,
            // and the boolean is stored as "1" or "0".
            insertStatement.clearBindings()
            insertStatement.bindString(1, wall.uuid)
            insertStatement.bindString(2, wall.userId.toString())
            insertStatement.bindString(3, wall.name)
            insertStatement.bindString(4, wall.productId.toString())
            insertStatement.bindString(5, if (wall.isAdjustable) "1" else "0")
            insertStatement.bindString(6, wall.angle.toString())
            insertStatement.bindString(7, wall.layoutId.toString())
            insertStatement.bindString(8, wall.productSizeId.toString())
            insertStatement.bindString(9, wall.hsm.toString())
            // Nullable columns get an explicit SQL NULL instead of a text value.
            if (wall.serialNumber == null) {
                insertStatement.bindNull(10)
            } else {
                insertStatement.bindString(10, wall.serialNumber)
            }
            if (wall.createdAt == null) {
                insertStatement.bindNull(11)
            } else {
                insertStatement.bindString(11, wall.createdAt)
            }
            if (wall.rejectionReasonCode == null) {
                insertStatement.bindNull(12)
            } else {
                insertStatement.bindString(12, wall.rejectionReasonCode.toString())
            }
            // executeInsert returns -1 on failure, and throwing here aborts the transaction.
            val rowID = insertStatement.executeInsert()
            if (rowID == -1L) {
                throw RuntimeException("sqliteSaveWall: Could not save wall.")
            }

            // Deleting before reinserting makes holdSetIds replace the stored links. A wall with
            // ids [3, 7] ends up with exactly the rows (uuid, "3") and (uuid, "7"), with none left
            // over from an earlier save.
            deleteSetsStatement.clearBindings()
            deleteSetsStatement.bindString(1, wall.uuid)
            deleteSetsStatement.executeUpdateDelete()
            for (holdSetId in wall.holdSetIds) {
                insertSetStatement.clearBindings()
                insertSetStatement.bindString(1, wall.uuid)
                insertSetStatement.bindString(2, holdSetId.toString())
                if (insertSetStatement.executeInsert() == -1L) {
                    throw RuntimeException("sqliteSaveWall: Could not save wall set.")
                }
            }
        }

        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }

    insertStatement.close()
    deleteSetsStatement.close()
    insertSetStatement.close()
}

/*
 * Applies a JSON array of circuits to the local circuits and circuits_climbs tables inside one
 * transaction. Each record's fields are read with null checks. Incomplete records are skipped,
 * listed circuits are upserted together with their ordered climbs, and unlisted circuits are
 * deleted along with their climb links. Four statements are compiled once and reused, and each is
 * cleared before it is bound.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import android.util.Log

import org.json.JSONArray

/* <SAVE> */
fun sqliteSaveCircuits(sqliteDatabase: SQLiteDatabase, circuits: JSONArray) {
    // An empty array returns before any statement is compiled or a transaction is opened.
    if (circuits.length() < 1) return
    // OR REPLACE lets a circuit received again overwrite a conflicting stored row instead of
    // failing the insert.
    val insertCircuits = sqliteDatabase.compileStatement(
        "INSERT OR REPLACE INTO circuits (uuid, user_id, name, description, color, is_public, is_listed, created_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
    )
    val deleteCircuits = sqliteDatabase.compileStatement("DELETE FROM circuits WHERE uuid = ?")
    val deleteCircuitsClimbs = sqliteDatabase.compileStatement("DELETE FROM circuits_climbs WHERE circuit_uuid = ?")
    val insertCircuitsClimbs = sqliteDatabase.compileStatement(
        "INSERT OR REPLACE INTO circuits_climbs (circuit_uuid, climb_uuid, position) VALUES (?, ?, ?)",
    )

    // One transaction covers the whole array. A failed insert or a malformed JSON value throws
    // and rolls back the batch.
    sqliteDatabase.beginTransaction()
    try {
        // With n records the range runs from 0 to n-1; n is at least 1 after the early return.
        for (i in 0..(circuits.length() - 1)) {
            val circuit = circuits.getJSONObject(i)
            // isNull is true both for a missing key and for a JSON null, so either case maps to
            // Kotlin null.
            val circuitUUID = if (circuit.isNull("uuid")) null else circuit.getString("uuid")
            val userID = if (circuit.isNull("user_id")) null else circuit.getInt("user_id")
            val name = if (circuit.isNull("name")) null else circuit.getString("name")
            // A null description becomes an empty string, so it cannot cause a skip.
            val description = if (circuit.isNull("description")) "" else circuit.getString("description")
            val color = if (circuit.isNull("color")) null else circuit.getString("color")
            val isPublic = if (circuit.isNull("is_public")) null else circuit.getBoolean("is_public")
            val createdAt = if (circuit.isNull("created_at")) null else circuit.getString("created_at")
            val circuitIsListed = if (circuit.isNull("is_listed")) null else circuit.getBoolean("is_listed")
            // A record missing any other field is skipped silently, with no insert and no delete.
            if (circuitUUID == null ||
                userID == null ||
                name == null ||
                color == null ||
                isPublic == null ||
                createdAt == null ||
                circuitIsListed == null) {
                continue
            } else if (circuitIsListed) {
                insertCircuits.clearBindings()
                insertCircuits.bindString(1, circuitUUID)
                insertCircuits.bindString(2, userID.toString())
                insertCircuits.bindString(3, name)
                insertCircuits.bindString(4, description)
                insertCircuits.bindString(5, color)
                // is_public is stored as text 1 or 0.
                insertCircuits.bindString(6, if (isPublic) "1" else "0")
                insertCircuits.bindString(7, "1")
                insertCircuits.bindString(8, createdAt)
                if (insertCircuits.executeInsert() == -1L) throw RuntimeException("sqliteSaveCircuits: Could not save circuit.")
                // The ordered climb_uuids replace the stored climbs; without the key they stay.
                if (!circuit.isNull("climb_uuids")) {
                    val climbUUIDs = circuit.getJSONArray("climb_uuids")
                    deleteCircuitsClimbs.clearBindings()
                    deleteCircuitsClimbs.bindString(1, circuitUUID)
                    // Deleting first drops positions the new array no longer has. For example,
                    // stored positions 0 to 4 and a new array of three leave only positions 0 to
                    // 2.
                    deleteCircuitsClimbs.executeUpdateDelete()
                    for (position in 0..(climbUUIDs.length() - 1)) {
                        insertCircuitsClimbs.clearBindings()
                        insertCircuitsClimbs.bindString(1, circuitUUID)
                        insertCircuitsClimbs.bindString(2, climbUUIDs.getString(position))
                        // The array index is the position, so the first climb_uuid is stored at 0
                        // and the order is kept.
                        insertCircuitsClimbs.bindString(3, position.toString())
                        if (insertCircuitsClimbs.executeInsert() == -1L) {
                            throw RuntimeException("sqliteSaveCircuits: Could not save circuit climb.")
                        }
                    }
                }
            } else {
                // Removing an unknown uuid affects no rows and is not an error. Both deletes run
                // whether or not the circuit was stored.
                deleteCircuits.clearBindings()
                deleteCircuits.bindString(1, circuitUUID)
                deleteCircuits.executeUpdateDelete()
                deleteCircuitsClimbs.clearBindings()
                deleteCircuitsClimbs.bindString(1, circuitUUID)
                deleteCircuitsClimbs.executeUpdateDelete()
                Log.d("<AuroraBoard>", "<sqliteSaveCircuits> Deleted circuit with uuid ${circuitUUID}")
            }
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    // Closed after a committed transaction; an exception above propagates before these lines run.
    insertCircuits.close()
    deleteCircuits.close()
    deleteCircuitsClimbs.close()
    insertCircuitsClimbs.close()
}
/* </SAVE> */

package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.PlacementRole

/**
 * Writes placement roles with INSERT OR REPLACE in one transaction. Each role keeps two colour
 * values and a position, written through one compiled statement reused for every row.
 */
fun sqliteSavePlacementRoles(sqliteDatabase: SQLiteDatabase, placementRoles: List<PlacementRole>) {
    if (placementRoles.size < 1) return
    val insertPlacementRoles = sqliteDatabase.compileStatement("INSERT OR REPLACE INTO placement_roles (id, product_id, name, led_color, screen_color, position) VALUES (?, ?, ?, ?, ?, ?)")

    // One transaction: a failed insert throws and rolls back the whole list.
    sqliteDatabase.beginTransaction()
    try {
        for (placementRole in placementRoles) {
            insertPlacementRoles.clearBindings()
            insertPlacementRoles.bindString(1, placementRole.id.toString())
            insertPlacementRoles.bindString(2, placementRole.productId.toString())
            insertPlacementRoles.bindString(3, placementRole.name)
            // ledColor and screenColor are bound as the given strings, with no parsing or check of
            // their format.
            insertPlacementRoles.bindString(4, placementRole.ledColor)
            insertPlacementRoles.bindString(5, placementRole.screenColor)
            // position is converted to text, like the ids.
            insertPlacementRoles.bindString(6, placementRole.position.toString())
            if (insertPlacementRoles.executeInsert() == -1L) throw RuntimeException("sqliteSavePlacementRoles: Could not save placement role.")
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    // Closed only after the transaction succeeds, since a throw above leaves this function early.
    insertPlacementRoles.close()
}

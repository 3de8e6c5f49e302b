package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Climb
import com.galvira.auroraboard.model.Wall

/**
 * The fit rule of the climb list (sqliteReadClimbSummaries): same layout, the climb's hold sets a
 * subset of the wall's, and the climb's edges strictly inside the product size's. As there, an
 * unknown product size applies no edge test.
 */
fun sqliteCanWallDisplayClimb(sqliteDatabase: SQLiteDatabase, wall: Wall, climb: Climb): Boolean {
    if (climb.layoutId != wall.layoutId) return false
    if ((climb.hsm and wall.hsm) != climb.hsm) return false
    val productSize = sqliteReadProductSize(sqliteDatabase, wall.productSizeId) ?: return true
    return productSize.edgeLeft < climb.edgeLeft && climb.edgeRight < productSize.edgeRight &&
        productSize.edgeBottom < climb.edgeBottom && climb.edgeTop < productSize.edgeTop
}

package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.WallExpungementRejection

/**
 * Stores the server's rejection code on each row. A row with a code is no longer pushed at sync,
 * and an unknown uuid changes nothing.
 */
fun sqliteUpdateWallExpungements(sqliteDatabase: SQLiteDatabase, wallExpungementRejections: List<WallExpungementRejection>) {
    if (wallExpungementRejections.size < 1) return
    val updateWallExpungements = sqliteDatabase.compileStatement("UPDATE wall_expungements SET rejection_reason_code = ? WHERE wall_uuid = ?")

    sqliteDatabase.beginTransaction()
    try {
        for (wallExpungementRejection in wallExpungementRejections) {
            updateWallExpungements.clearBindings()
            updateWallExpungements.bindString(1, wallExpungementRejection.rejectionReasonCode.toString())
            updateWallExpungements.bindString(2, wallExpungementRejection.wallUUID)
            updateWallExpungements.executeUpdateDelete()
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    updateWallExpungements.close()
}

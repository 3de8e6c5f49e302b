package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.WallRejection

/**
 * Stores the server's rejection code on each row. A row with a code is no longer pushed at sync,
 * and an unknown uuid changes nothing.
 */
fun sqliteUpdateWalls(sqliteDatabase: SQLiteDatabase, wallRejections: List<WallRejection>) {
    if (wallRejections.size < 1) return
    val updateWalls = sqliteDatabase.compileStatement("UPDATE walls SET rejection_reason_code = ? WHERE uuid = ?")

    sqliteDatabase.beginTransaction()
    try {
        for (wallRejection in wallRejections) {
            updateWalls.clearBindings()
            updateWalls.bindString(1, wallRejection.rejectionReasonCode.toString())
            updateWalls.bindString(2, wallRejection.wallUUID)
            updateWalls.executeUpdateDelete()
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    updateWalls.close()
}

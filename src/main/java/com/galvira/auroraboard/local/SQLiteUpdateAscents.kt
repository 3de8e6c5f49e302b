/*
 * Writes the server's rejection codes onto existing ascent rows, one UPDATE per rejection, all
 * committed together or not at all.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.AscentRejection

/**
 * Stores the server's rejection code on each ascent; an unknown uuid changes nothing.
 */
fun sqliteUpdateAscents(sqliteDatabase: SQLiteDatabase, ascentRejections: List<AscentRejection>) {
    // An empty list returns before anything is compiled.
    if (ascentRejections.size < 1) return
    val updateAscents = sqliteDatabase.compileStatement("UPDATE ascents SET rejection_reason_code = ? WHERE uuid = ?")

    // A throw from any update rolls back every earlier one in the list.
    sqliteDatabase.beginTransaction()
    try {
        for (ascentRejection in ascentRejections) {
            updateAscents.clearBindings()
            updateAscents.bindString(1, ascentRejection.rejectionReasonCode.toString())
            updateAscents.bindString(2, ascentRejection.ascentUUID)
            // The count of changed rows is discarded, so a uuid that matches no row does not
            // throw, unlike the save functions.
            updateAscents.executeUpdateDelete()
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    updateAscents.close()
}

package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Led

/**
 * Writes LED rows with INSERT OR REPLACE, each tying an id to a product size, a hole and a
 * position. All values are bound as text through one reused statement.
 */
fun sqliteSaveLeds(sqliteDatabase: SQLiteDatabase, leds: List<Led>) {
    // Empty input returns before the statement is compiled.
    if (leds.size < 1) return
    val insertLeds = sqliteDatabase.compileStatement("INSERT OR REPLACE INTO leds (id, product_size_id, hole_id, position) VALUES (?, ?, ?, ?)")

    // One transaction: a failed insert throws and rolls back the whole list.
    sqliteDatabase.beginTransaction()
    try {
        for (led in leds) {
            insertLeds.clearBindings()
            insertLeds.bindString(1, led.id.toString())
            insertLeds.bindString(2, led.productSizeId.toString())
            insertLeds.bindString(3, led.holeId.toString())
            insertLeds.bindString(4, led.position.toString())
            // A -1 from executeInsert means the row was not written, and the throw stops the
            // remaining leds from being attempted.
            if (insertLeds.executeInsert() == -1L) throw RuntimeException("sqliteSaveLeds: Could not save led.")
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    insertLeds.close()
}

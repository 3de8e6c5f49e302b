/*
 * Finds the LED for one hole on one product size, or null when that hole has no LED there.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Led

fun sqliteReadLed(sqliteDatabase: SQLiteDatabase, productSizeId: Int, holeId: Int): Led? {
    val query: String = """
        SELECT id, position
          FROM leds
         WHERE product_size_id = ?
           AND hole_id = ?
    """.trimIndent()

    with(sqliteDatabase.rawQuery(query, arrayOf(productSizeId.toString(), holeId.toString()))) {
        // Only the first row is used if several LEDs match the pair.
        val led = if (moveToFirst()) Led(
            id = getInt(0),
            productSizeId = productSizeId,
            holeId = holeId,
            position = getInt(1),
        ) else null
        close()
        return led
    }
}

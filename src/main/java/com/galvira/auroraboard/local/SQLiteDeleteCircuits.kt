/*
 * Runs two deletes per uuid, first the circuits row and then its circuits_climbs rows; an empty
 * list deletes nothing.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

/**
 * Deletes the circuits and their climb lists.
 */
fun sqliteDeleteCircuits(sqliteDatabase: SQLiteDatabase, circuitUUIDs: List<String>) {
	circuitUUIDs.forEach {
		sqliteDatabase.execSQL("DELETE FROM circuits WHERE uuid = ?", arrayOf(it))
		sqliteDatabase.execSQL("DELETE FROM circuits_climbs WHERE circuit_uuid = ?", arrayOf(it))
	}
}

package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

/**
 * Delisting keeps the row and sets is_listed to 0, which hides the climb from the listed reads.
 */
fun sqliteDelistClimb(sqliteDatabase: SQLiteDatabase, climbUUIDs: List<String>) {
	// One compiled statement is reused for every UUID. An unknown UUID changes nothing.
	val statement = sqliteDatabase.compileStatement("UPDATE climbs SET is_listed = 0 WHERE uuid = ?")
	climbUUIDs.forEach {
		statement.clearBindings()
		statement.bindString(1, it)
		statement.executeUpdateDelete()
	}
	statement.close()
}

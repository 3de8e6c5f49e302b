/*
 * Deletes bid rows by UUID. One compiled statement is reused for every id and closed after the
 * loop, and an empty list runs no delete.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

fun sqliteDeleteBids(sqliteDatabase: SQLiteDatabase, bidUUIDs: List<String>) {
	val statement = sqliteDatabase.compileStatement("DELETE FROM bids WHERE uuid = ?")
	bidUUIDs.forEach {
		statement.clearBindings()
		statement.bindString(1, it)
		statement.executeUpdateDelete()
	}
	statement.close()
}

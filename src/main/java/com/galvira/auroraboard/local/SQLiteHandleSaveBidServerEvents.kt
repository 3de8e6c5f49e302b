/*
 * Gathers the bid object of each bid_saved event into a new JSONArray and hands them all to
 * sqliteSaveBids at once.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import org.json.JSONArray
import org.json.JSONObject

fun sqliteHandleSaveBidServerEvents(sqliteDatabase: SQLiteDatabase, events: JSONArray) {
	// An empty array returns without calling sqliteSaveBids.
	if (events.length() < 1) return

	val bids = JSONArray()

	for (i in 0 until events.length()) {
		val event: JSONObject = events.getJSONObject(i)
		if (!event.has("_type")) continue

		when(event.getString("_type")) {
			"bid_saved" -> {
				// Events without _type or bid, or of other types, are skipped.
				if (!event.has("bid")) continue
				bids.put(event.getJSONObject("bid"))
			}
		}
	}

	sqliteSaveBids(sqliteDatabase, bids)
}

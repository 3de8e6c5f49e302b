/*
 * Collects the bid_uuid of each bid_delisted event in a server event array and deletes those bids
 * locally in one sqliteDeleteBids call.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import org.json.JSONArray
import org.json.JSONObject

fun sqliteHandleDelistBidServerEvents(sqliteDatabase: SQLiteDatabase, events: JSONArray) {
	// An empty array returns before the database is touched.
	if (events.length() < 1) return

	val bidUUIDs: MutableList<String> = mutableListOf()

	for (i in 0 until events.length()) {
		val event: JSONObject = events.getJSONObject(i)
		if (!event.has("_type")) continue

		when(event.getString("_type")) {
			"bid_delisted" -> {
				// Events that lack _type or bid_uuid, or that have another type, are skipped
				// instead of failing the batch.
				if (!event.has("bid_uuid")) continue
				bidUUIDs.add(event.getString("bid_uuid"))
			}
		}
	}

	sqliteDeleteBids(sqliteDatabase, bidUUIDs)
}

/*
 * Collects the circuit_uuid of each circuit_delisted event and removes those circuits and their
 * climb lists with one sqliteDeleteCircuits call; an empty array returns before any database work.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import org.json.JSONArray
import org.json.JSONObject

fun sqliteHandleDelistCircuitServerEvents(sqliteDatabase: SQLiteDatabase, events: JSONArray) {
	if (events.length() < 1) return

	val circuitUUIDs: MutableList<String> = mutableListOf()

	for (i in 0 until events.length()) {
		val event: JSONObject = events.getJSONObject(i)
		// Events without _type, of another type, or lacking circuit_uuid are skipped.
		if (!event.has("_type")) continue

		when(event.getString("_type")) {
			"circuit_delisted" -> {
				if (!event.has("circuit_uuid")) continue
				circuitUUIDs.add(event.getString("circuit_uuid"))
			}
		}
	}

	sqliteDeleteCircuits(sqliteDatabase, circuitUUIDs)
}

package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import org.json.JSONArray
import org.json.JSONObject

/**
 * Saves the circuit of each circuit_saved event; saving a circuit, a climb's circuits and a
 * circuit's climbs all answer with these.
 */
fun sqliteHandleSaveCircuitServerEvents(sqliteDatabase: SQLiteDatabase, events: JSONArray) {
	if (events.length() < 1) return

	val circuits = JSONArray()

	for (i in 0 until events.length()) {
		val event: JSONObject = events.getJSONObject(i)
		if (!event.has("_type")) continue

		when(event.getString("_type")) {
			"circuit_saved" -> {
				if (!event.has("circuit")) continue
				circuits.put(event.getJSONObject("circuit"))
			}
		}
	}

	sqliteSaveCircuits(sqliteDatabase, circuits)
}

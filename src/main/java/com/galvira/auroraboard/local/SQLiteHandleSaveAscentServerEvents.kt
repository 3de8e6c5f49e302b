/*
 * Gathers the ascent object of each ascent_saved event into one array and passes it to
 * sqliteSaveAscents2 in a single call; an empty array returns at once.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import org.json.JSONArray
import org.json.JSONObject

fun sqliteHandleSaveAscentServerEvents(sqliteDatabase: SQLiteDatabase, events: JSONArray) {
	if (events.length() < 1) return

	val ascents = JSONArray()

	for (i in 0 until events.length()) {
		val event: JSONObject = events.getJSONObject(i)
		// Events without _type, of another type, or lacking ascent are skipped.
		if (!event.has("_type")) continue

		when(event.getString("_type")) {
			"ascent_saved" -> {
				if (!event.has("ascent")) continue
				ascents.put(event.getJSONObject("ascent"))
			}
		}
	}

	sqliteSaveAscents2(sqliteDatabase, ascents)
}

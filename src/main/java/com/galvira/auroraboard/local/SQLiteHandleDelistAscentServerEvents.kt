/*
 * Collects the ascent_uuid of each ascent_delisted event and removes those ascents locally with
 * one call to sqliteDeleteAscents; an empty array returns before any database work.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import org.json.JSONArray
import org.json.JSONObject

fun sqliteHandleDelistAscentServerEvents(sqliteDatabase: SQLiteDatabase, events: JSONArray) {
	if (events.length() < 1) return

	val ascentUUIDs: MutableList<String> = mutableListOf()

	for (i in 0 until events.length()) {
		val event: JSONObject = events.getJSONObject(i)
		// Events without _type, of another type, or lacking ascent_uuid are skipped.
		if (!event.has("_type")) continue

		when(event.getString("_type")) {
			"ascent_delisted" -> {
				if (!event.has("ascent_uuid")) continue
				ascentUUIDs.add(event.getString("ascent_uuid"))
			}
		}
	}

	sqliteDeleteAscents(sqliteDatabase, ascentUUIDs)
}

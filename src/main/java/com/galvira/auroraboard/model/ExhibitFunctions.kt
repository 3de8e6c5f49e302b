/*
 * Turns server JSON into exhibit objects and an exhibits filter, returning null when a required
 * key is absent. exhibitsFromJSONData walks an array, parses each object with exhibitFromJSONData
 * and drops the entries that come back null.
 */
@file:JvmName("ExhibitKt")

package com.galvira.auroraboard.model

import org.json.JSONArray
import org.json.JSONObject

fun exhibitFromJSONData(data: JSONObject): Exhibit? {
    if (
        data.has("climb_uuid") &&
        data.has("serial_number") &&
        data.has("created_at")
    ) {
        val climbUUID = data.getString("climb_uuid")
        val serialNumber = data.getString("serial_number")
        val createdAt = data.getString("created_at")
        return Exhibit(climbUUID, serialNumber, createdAt)
    }
    return null
}

fun exhibitsFromJSONData(data: JSONArray): List<Exhibit> {
    val array: MutableList<Exhibit> = mutableListOf()
    // getJSONObject throws if an element is not an object, so only objects with missing keys are
    // skipped.
    for (i in 0..<data.length()) {
        exhibitFromJSONData(data.getJSONObject(i))?.let {
            array.add(it)
        }
    }
    return array
}

fun exhibitsFilterFromJSON(data: JSONObject) : ExhibitsFilter? {
    // serial_number is required; without it the result is null.
    if (data.has("serial_number")) {
        val serialNumber = data.getString("serial_number")
        // before and after are optional and stay null when absent.
        val before = if (data.has("before")) data.getString("before") else null
        val after = if (data.has("after")) data.getString("after") else null
        return ExhibitsFilter(serialNumber, before, after)
    }
    return null
}

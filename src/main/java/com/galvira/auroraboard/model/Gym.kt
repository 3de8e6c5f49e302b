/*
 * Parses gym records, gym pins and per-field server validation errors from JSON. gymFromJSONData
 * and gymPinFromJSONData return null when a required key is missing, and gymPinsFromJSONData
 * relies on that to skip bad entries. pinFromJSONData picks a parser by the _type tag and handles
 * only GymPin. Validation errors map each known error string to a ServerValidationError value,
 * with UNKNOWN for anything else.
 */
package com.galvira.auroraboard.model

import java.io.Serializable

import org.json.JSONArray
import org.json.JSONObject

class Gym(
    val userID: Int,
    val address1: String?,
    val address2: String?,
    val city: String?,
    val province: String?,
    val country: String?,
    val postalCode: String?,
    val phoneNumber: String?,
    val emailAddress: String?,
    val homepageURL: String?,
    val latitude: Double?,
    val longitude: Double?
) : Serializable {
    /**
     * Joins the non-null parts among address1, address2, city, province and country with ", " in
     * that order, leaving out the postal code. Example: only city "Town" and country "Land" give
     * "Town, Land", and all five null gives null. Empty strings are not skipped.
     */
    val location: String? get() {
        val fields = arrayListOf<String>()
        address1?.let { fields.add(it) }
        address2?.let { fields.add(it) }
        city?.let { fields.add(it) }
        province?.let { fields.add(it) }
        country?.let { fields.add(it) }
        return if (fields.size > 0) fields.joinToString(", ") else null
    }
    /**
     * Null when the coordinate is null, otherwise Double.toString, so 51.5 gives "51.5".
     */
    val latitudeAsString get() = latitude?.let { it.toString() }
    val longitudeAsString get() = longitude?.let { it.toString() }
}

fun gymFromJSONData(data: JSONObject): Gym? {
    // user_id is the only required key. Every other field is read through isNull, which in
    // org.json is true both for a missing key and for an explicit JSON null, so either becomes a
    // null property.
    if (!data.has("user_id")) {
        return null
    }
    return Gym(
        data.getInt("user_id"),
        if (data.isNull("address1")) null else data.getString("address1"),
        if (data.isNull("address2")) null else data.getString("address2"),
        if (data.isNull("city")) null else data.getString("city"),
        if (data.isNull("province")) null else data.getString("province"),
        if (data.isNull("country")) null else data.getString("country"),
        if (data.isNull("postal_code")) null else data.getString("postal_code"),
        if (data.isNull("phone_number")) null else data.getString("phone_number"),
        if (data.isNull("email_address")) null else data.getString("email_address"),
        if (data.isNull("homepage_url")) null else data.getString("homepage_url"),
        if (data.isNull("latitude")) null else data.getDouble("latitude"),
        if (data.isNull("longitude")) null else data.getDouble("longitude"),
    )
}

/**
 * Returns an empty list when the key is absent. Otherwise each string in the array becomes one
 * error in the same order, and unrecognised strings map to UNKNOWN rather than being dropped:
 * ["required", "bad"] gives [REQUIRED, UNKNOWN].
 */
fun serverValidationErrorsFromJSONDataHelper(data: JSONObject, key: String): List<ServerValidationError> {
    val errors = mutableListOf<ServerValidationError>()
    if (data.has(key)) {
        val errorStrings = data.getJSONArray(key)
        for (index in 0 until errorStrings.length()) {
            when (errorStrings.getString(index)) {
                "too long" -> errors.add(ServerValidationError.TOO_LONG)
                "required" -> errors.add(ServerValidationError.REQUIRED)
                "out of range" -> errors.add(ServerValidationError.OUT_OF_RANGE)
                "too large" -> errors.add(ServerValidationError.TOO_LARGE)
                "invalid" -> errors.add(ServerValidationError.INVALID)
                else -> errors.add(ServerValidationError.UNKNOWN)
            }
        }
    }
    return errors
}

/**
 * Error keys carry a gym_ prefix, unlike the keys gymFromJSONData reads, and any field the server
 * reports nothing for gets an empty list.
 */
fun gymValidationErrorsFromJSONData(data: JSONObject): GymValidationErrors {
    return GymValidationErrors(
        address1 = serverValidationErrorsFromJSONDataHelper(data, "gym_address1"),
        address2 = serverValidationErrorsFromJSONDataHelper(data, "gym_address2"),
        city = serverValidationErrorsFromJSONDataHelper(data, "gym_city"),
        province = serverValidationErrorsFromJSONDataHelper(data, "gym_province"),
        country = serverValidationErrorsFromJSONDataHelper(data, "gym_country"),
        postalCode = serverValidationErrorsFromJSONDataHelper(data, "gym_postal_code"),
        phoneNumber = serverValidationErrorsFromJSONDataHelper(data, "gym_phone_number"),
        emailAddress = serverValidationErrorsFromJSONDataHelper(data, "gym_email_address"),
        homepageURL = serverValidationErrorsFromJSONDataHelper(data, "gym_homepage_url"),
        latitude = serverValidationErrorsFromJSONDataHelper(data, "gym_latitude"),
        longitude = serverValidationErrorsFromJSONDataHelper(data, "gym_longitude")
    )
}

/**
 * Returns null for a missing _type and for any type other than "GymPin"; a GymPin still gives null
 * if gymPinFromJSONData rejects the object.
 */
fun pinFromJSONData(data: JSONObject): Pin? {
    if (data.has("_type")) {
        if (data.getString("_type") == "GymPin") {
            return gymPinFromJSONData(data)
        }
    }
    return null
}

fun gymPinFromJSONData(data: JSONObject): GymPin? {
    // id, username, latitude and longitude must all be present; only name may be missing or null.
    if (data.has("id") && data.has("username") && data.has("latitude") && data.has("longitude")) {
        return GymPin(
            data.getInt("id"),
            data.getString("username"),
            if (data.isNull("name")) null else data.getString("name"),
            data.getDouble("latitude"),
            data.getDouble("longitude"),
        )
    }
    return null
}

fun gymPinsFromJSONData(data: JSONArray): List<GymPin> {
    val pins = mutableListOf<GymPin>()
    for (index in 0 until data.length()) {
        // Entries that are missing required fields are skipped.
        gymPinFromJSONData(data.getJSONObject(index))?.let { pins.add(it) }
    }
    return pins
}

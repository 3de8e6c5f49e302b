package com.galvira.auroraboard.model

import java.io.Serializable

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
     * Joins the non-null address parts with ", ", leaving out postal code; city "Leeds" and
     * country "UK" give "Leeds, UK". All null gives null.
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
     * Null when the coordinate is null.
     */
    val latitudeAsString get() = latitude?.let { it.toString() }
    val longitudeAsString get() = longitude?.let { it.toString() }
}

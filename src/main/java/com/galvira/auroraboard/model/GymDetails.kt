/*
 * Holds gym details as editable strings and flattens them into a key-value map, keeping the
 * coordinates as text.
 */
package com.galvira.auroraboard.model

class GymDetails(
    val userID: Int,
    val address1: String,
    val address2: String,
    val city: String,
    val province: String,
    val country: String,
    val postalCode: String,
    val phoneNumber: String,
    val emailAddress: String,
    val homepageURL: String,
    val latitude: String,
    val longitude: String
) {
    /**
     * user_id is always included; every other field is added only when it is not blank, so an
     * empty or whitespace-only value such as "  " leaves its key out entirely. Latitude and
     * longitude stay strings and are not parsed.
     */
    fun toData(): Map<String, Any> {
        val data = mutableMapOf<String, Any>()
        data["user_id"] = userID
        if (address1.isNotBlank()) data["address1"] = address1
        if (address2.isNotBlank()) data["address2"] = address2
        if (city.isNotBlank()) data["city"] = city
        if (province.isNotBlank()) data["province"] = province
        if (country.isNotBlank()) data["country"] = country
        if (postalCode.isNotBlank()) data["postal_code"] = postalCode
        if (phoneNumber.isNotBlank()) data["phone_number"] = phoneNumber
        if (emailAddress.isNotBlank()) data["email_address"] = emailAddress
        if (homepageURL.isNotBlank()) data["homepage_url"] = homepageURL
        if (latitude.isNotBlank()) data["latitude"] = latitude
        if (longitude.isNotBlank()) data["longitude"] = longitude
        return data
    }
}

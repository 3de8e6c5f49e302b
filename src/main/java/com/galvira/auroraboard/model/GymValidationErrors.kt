/*
 * Holds server validation errors for each gym field, one list per field, where an empty list means
 * no errors for that field.
 */
package com.galvira.auroraboard.model

class GymValidationErrors(
    val address1: List<ServerValidationError>,
    val address2: List<ServerValidationError>,
    val city: List<ServerValidationError>,
    val province: List<ServerValidationError>,
    val country: List<ServerValidationError>,
    val postalCode: List<ServerValidationError>,
    val phoneNumber: List<ServerValidationError>,
    val emailAddress: List<ServerValidationError>,
    val homepageURL: List<ServerValidationError>,
    val latitude: List<ServerValidationError>,
    val longitude: List<ServerValidationError>,
) {
    /**
     * Gives an instance whose eleven lists are all empty, so no field reports an error.
     */
    constructor(): this(listOf(), listOf(), listOf(), listOf(), listOf(), listOf(), listOf(), listOf(), listOf(), listOf(), listOf())
}

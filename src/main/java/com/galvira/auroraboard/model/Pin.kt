/*
 * Base map pin with coordinates; subclasses override toData and add fields to the JSON it returns.
 */
package com.galvira.auroraboard.model

import org.json.JSONObject

open class Pin(val latitude: Double, val longitude: Double) {
    open fun toData(): JSONObject {
        return JSONObject().apply {
            put("_type", "Pin")
            put("latitude", latitude)
            put("longitude", longitude)
        }
    }
}

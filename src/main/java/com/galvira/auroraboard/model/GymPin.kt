/*
 * A map pin for a gym, serialised as the base Pin JSON with gym fields added and its type tag
 * replaced.
 */
package com.galvira.auroraboard.model

import org.json.JSONObject

class GymPin(val id: Int, val username: String, val name: String?, latitude: Double, longitude: Double) : Pin(latitude, longitude) {
    /**
     * Falls back to username when name is null.
     */
    val title: String get() = name ?: username

    override fun toData(): JSONObject {
        return super.toData().apply {
            // Overwrites the "Pin" tag that super.toData() set, so this put must run after the
            // super call.
            put("_type", "GymPin")
            put("id", id)
            put("username", username)
            // The name key is left out entirely when name is null.
            name?.let { put("name", it) }
        }
    }
}

package com.galvira.auroraboard.model

import org.json.JSONObject

/**
 * A circuit row with the uuids of its climbs in circuit order.
 */
class Circuit(
    val uuid: String,
    val userId: Int,
    val name: String,
    val description: String,
    val color: String,
    val isPublic: Boolean,
    val isListed: Boolean,
    val createdAt: String,
    val climbUUIDs: List<String>
)

/**
 * Reads a circuit as the server sends it, with its ordered climb_uuids; a missing key throws
 * JSONException.
 */
fun circuitFromJSONData(data: JSONObject): Circuit {
    val climbUUIDsData = data.getJSONArray("climb_uuids")
    val climbUUIDs = (0 until climbUUIDsData.length()).map { climbUUIDsData.getString(it) }
    return Circuit(data.getString("uuid"), data.getInt("user_id"), data.getString("name"),
        data.getString("description"), data.getString("color"), data.getBoolean("is_public"),
        data.getBoolean("is_listed"), data.getString("created_at"), climbUUIDs)
}

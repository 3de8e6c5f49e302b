package com.galvira.auroraboard.model

import org.json.JSONObject

class Session(val userId: Int, val token: String) {
    /**
     * Writes the keys sessionFromJSONData reads.
     */
    fun toData(): JSONObject = JSONObject().apply {
        put("user_id", userId)
        put("token", token)
    }
}

/**
 * Null unless both token and user_id are present.
 */
fun sessionFromJSONData(data: JSONObject): Session? {
    if (data.isNull("token") || data.isNull("user_id")) return null
    return Session(data.getInt("user_id"), data.getString("token"))
}

package com.galvira.auroraboard.local

import android.content.SharedPreferences

/**
 * One key per user and wall, e.g. user 7 and wall "ab12" give
 * "local_angle_user_id_7_wall_uuid_ab12".
 */
private fun computeKey(userId: Int, wallUUID: String): String {
    return "local_angle_user_id_${userId}_wall_uuid_${wallUUID}"
}

/**
 * The angle comes before the ids, as AllServices passes it.
 */
fun sharedPreferencesSaveLocalAngle(sharedPreferences: SharedPreferences, angle: Int, userId: Int, wallUUID: String) {
    val editor = sharedPreferences.edit()
    editor.putInt(computeKey(userId, wallUUID), angle)
    editor.commit()
}

/**
 * Null when no angle is saved for this user and wall.
 */
fun sharedPreferencesReadLocalAngle(sharedPreferences: SharedPreferences, userId: Int, wallUUID: String): Int? {
    val key = computeKey(userId, wallUUID)
    return if (sharedPreferences.contains(key)) sharedPreferences.getInt(key, 0) else null
}

package com.galvira.auroraboard.local

import android.content.SharedPreferences

/**
 * One key per user and wall, e.g. user 7 and wall "ab12" give "lvc_user_id_7_wall_uuid_ab12".
 */
private fun computeKey(userId: Int, wallUUID: String): String {
    return "lvc_user_id_${userId}_wall_uuid_${wallUUID}"
}

/**
 * A null climbUUID removes the saved one.
 */
fun sharedPreferencesSaveLastViewedWallClimbUUID(sharedPreferences: SharedPreferences, userId: Int, wallUUID: String, climbUUID: String?) {
    val editor = sharedPreferences.edit()
    if (climbUUID == null) {
        editor.remove(computeKey(userId, wallUUID))
    } else {
        editor.putString(computeKey(userId, wallUUID), climbUUID)
    }
    editor.commit()
}

fun sharedPreferencesReadLastViewedWallClimbUUID(sharedPreferences: SharedPreferences, userId: Int, wallUUID: String): String? {
    return sharedPreferences.getString(computeKey(userId, wallUUID), null)
}

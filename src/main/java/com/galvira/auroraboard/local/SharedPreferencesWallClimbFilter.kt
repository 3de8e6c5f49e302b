package com.galvira.auroraboard.local

import android.content.SharedPreferences

import com.galvira.auroraboard.model.ClimbFilter
import com.galvira.auroraboard.model.climbFilterFromJSON

import org.json.JSONObject

/**
 * One key per user and wall, e.g. user 7 and wall "ab12" give
 * "wall_climb_filter_for_user_id_7_wall_uuid_ab12".
 */
private fun computeKey(userId: Int, wallUUID: String): String {
    return "wall_climb_filter_for_user_id_${userId}_wall_uuid_${wallUUID}"
}

fun sharedPreferencesSaveWallClimbFilter(sharedPreferences: SharedPreferences, userId: Int, wallUUID: String, filter: ClimbFilter) {
    val editor = sharedPreferences.edit()
    editor.putString(computeKey(userId, wallUUID), filter.toData().toString())
    editor.commit()
}

/**
 * Null when nothing is saved for this user and wall.
 */
fun sharedPreferencesReadWallClimbFilter(sharedPreferences: SharedPreferences, userId: Int, wallUUID: String): ClimbFilter? {
    val data = sharedPreferences.getString(computeKey(userId, wallUUID), null) ?: return null
    return climbFilterFromJSON(JSONObject(data))
}

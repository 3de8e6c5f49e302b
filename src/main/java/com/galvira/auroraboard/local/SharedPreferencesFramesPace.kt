package com.galvira.auroraboard.local

import android.content.SharedPreferences

/**
 * One key per user and climb, e.g. user 7 and climb "cd34" give
 * "frames_pace_user_id_7_climb_uuid_cd34".
 */
private fun computeKey(userId: Int, climbUUID: String): String {
    return "frames_pace_user_id_${userId}_climb_uuid_${climbUUID}"
}

/**
 * The pace comes before the ids, as AllServices passes it.
 */
fun sharedPreferencesSaveFramesPace(sharedPreferences: SharedPreferences, framesPace: Int, userId: Int, climbUUID: String) {
    val editor = sharedPreferences.edit()
    editor.putInt(computeKey(userId, climbUUID), framesPace)
    editor.commit()
}

/**
 * Null when no pace is saved for this user and climb.
 */
fun sharedPreferencesReadFramesPace(sharedPreferences: SharedPreferences, userId: Int, climbUUID: String): Int? {
    val key = computeKey(userId, climbUUID)
    return if (sharedPreferences.contains(key)) sharedPreferences.getInt(key, 0) else null
}

fun sharedPreferencesDeleteFramesPace(sharedPreferences: SharedPreferences, userId: Int, climbUUID: String) {
    val editor = sharedPreferences.edit()
    editor.remove(computeKey(userId, climbUUID))
    editor.commit()
}

package com.galvira.auroraboard.local

import android.content.SharedPreferences

/**
 * One key per user, e.g. user 7 gives "color_blind_for_user_id_7".
 */
private fun computeKey(userId: Int): String {
    return "color_blind_for_user_id_${userId}"
}

fun sharedPreferencesSaveColorBlind(sharedPreferences: SharedPreferences, userId: Int, colorBlind: Boolean) {
    val editor = sharedPreferences.edit()
    editor.putBoolean(computeKey(userId), colorBlind)
    editor.commit()
}

/**
 * False when this user has never saved it.
 */
fun sharedPreferencesReadColorBlind(sharedPreferences: SharedPreferences, userId: Int): Boolean {
    return sharedPreferences.getBoolean(computeKey(userId), false)
}

package com.galvira.auroraboard.local

import android.content.SharedPreferences

/**
 * One key per user, e.g. user 7 gives "is_auto_connect_for_user_id_7".
 */
private fun computeKey(userId: Int): String {
    return "is_auto_connect_for_user_id_${userId}"
}

fun sharedPreferencesSaveIsAutoConnect(sharedPreferences: SharedPreferences, userId: Int, isAutoConnect: Boolean) {
    val editor = sharedPreferences.edit()
    editor.putBoolean(computeKey(userId), isAutoConnect)
    editor.commit()
}

/**
 * True when this user has never saved it, as AllServices answers when signed out.
 */
fun sharedPreferencesReadIsAutoConnect(sharedPreferences: SharedPreferences, userId: Int): Boolean {
    return sharedPreferences.getBoolean(computeKey(userId), true)
}

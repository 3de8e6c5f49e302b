package com.galvira.auroraboard.local

import android.content.SharedPreferences

/**
 * One key per user, e.g. user 7 gives "auto_disconnect_interval_for_user_id_7".
 */
private fun computeKey(userId: Int): String {
    return "auto_disconnect_interval_for_user_id_${userId}"
}

/**
 * A null interval removes the key, so the read gives null again.
 */
fun sharedPreferencesSaveAutoDisconnectInterval(sharedPreferences: SharedPreferences, userId: Int, autoDisconnectInterval: Int?) {
    val editor = sharedPreferences.edit()
    if (autoDisconnectInterval == null) {
        editor.remove(computeKey(userId))
    } else {
        editor.putInt(computeKey(userId), autoDisconnectInterval)
    }
    editor.commit()
}

fun sharedPreferencesReadAutoDisconnectInterval(sharedPreferences: SharedPreferences, userId: Int): Int? {
    val key = computeKey(userId)
    return if (sharedPreferences.contains(key)) sharedPreferences.getInt(key, 0) else null
}

/*
 * Saves and reads the selected boards tab key per user in SharedPreferences and logs both
 * operations at debug level. The key builder is private to this file, so the same name in sibling
 * files does not clash.
 */
package com.galvira.auroraboard.local

import android.content.SharedPreferences
import android.util.Log

private fun computeKey(userId: Int): String {
    return "boards_selected_tab_key_for_user_id_${userId}"
}

fun sharedPreferencesSaveBoardsSelectedTabKey(sharedPreferences: SharedPreferences, userId: Int, key: String) {
    Log.d("<AuroraBoard>", "<sharedPreferencesSaveBoardsSelectedTabKey>${userId} ${key}")
    val editor = sharedPreferences.edit()
    editor.putString(computeKey(userId), key)
    editor.commit()
}

fun sharedPreferencesReadBoardsSelectedTabKey(sharedPreferences: SharedPreferences, userId: Int): String? {
    val key = sharedPreferences.getString(computeKey(userId), null)
    Log.d("<AuroraBoard>", "<sharedPreferencesReadBoardsSelectedTabKey>${userId} ${key}")
    return key
}

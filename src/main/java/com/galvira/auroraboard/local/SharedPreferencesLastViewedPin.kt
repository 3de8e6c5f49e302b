/*
 * Stores, reads and clears the last viewed pin for a user as a JSON string in SharedPreferences.
 * It uses pin.toData() to write and pinFromJSONData to read back.
 */
package com.galvira.auroraboard.local

import android.content.SharedPreferences

import com.galvira.auroraboard.model.Pin
import com.galvira.auroraboard.model.pinFromJSONData

import org.json.JSONObject

private fun computeKey(userId: Int): String {
    return "last_viewed_pin_for_user_id_${userId}"
}

fun sharedPreferencesClearLastViewedPin(sharedPreferences: SharedPreferences, userId: Int) {
    val editor = sharedPreferences.edit()
    // Removing the key makes the next read return null.
    editor.remove(computeKey(userId))
    editor.commit()
}

fun sharedPreferencesSaveLastViewedPin(sharedPreferences: SharedPreferences, userId: Int, pin: Pin) {
    val editor = sharedPreferences.edit()
    editor.putString(computeKey(userId), pin.toData().toString())
    editor.commit()
}

fun sharedPreferencesReadLastViewedPin(sharedPreferences: SharedPreferences, userId: Int): Pin? {
    val data = sharedPreferences.getString(computeKey(userId), null) ?: return null
    // Throws if the stored string is not valid JSON.
    return pinFromJSONData(JSONObject(data))
}

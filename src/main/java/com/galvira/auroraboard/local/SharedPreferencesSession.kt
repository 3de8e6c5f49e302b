package com.galvira.auroraboard.local

import android.content.SharedPreferences

import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.model.sessionFromJSONData

import org.json.JSONObject

/**
 * One session for the app, so the key does not depend on a user.
 */
private const val key = "session"

fun sharedPreferencesSaveSession(sharedPreferences: SharedPreferences, session: Session) {
    val editor = sharedPreferences.edit()
    editor.putString(key, session.toData().toString())
    // commit writes synchronously.
    editor.commit()
}

/**
 * Null when signed out (nothing stored).
 */
fun sharedPreferencesReadSession(sharedPreferences: SharedPreferences): Session? {
    val data = sharedPreferences.getString(key, null) ?: return null
    return sessionFromJSONData(JSONObject(data))
}

fun sharedPreferencesDeleteSession(sharedPreferences: SharedPreferences) {
    val editor = sharedPreferences.edit()
    editor.remove(key)
    editor.commit()
}

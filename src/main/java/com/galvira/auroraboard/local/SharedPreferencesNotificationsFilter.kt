/*
 * Stores a user's notifications filter as a JSON string under a per-user key, and rebuilds the
 * filter from that JSON on read.
 */
package com.galvira.auroraboard.local

import android.content.SharedPreferences

import com.galvira.auroraboard.model.NotificationsFilter
import com.galvira.auroraboard.model.notificationsFilterFromJSON

import org.json.JSONObject

/**
 * One key per user, e.g. user 7 gives "notifications_filter_for_user_id_7".
 */
private fun computeKey(userId: Int): String {
    return "notifications_filter_for_user_id_${userId}"
}

fun sharedPreferencesSaveNotificationsFilter(sharedPreferences: SharedPreferences, userId: Int, filter: NotificationsFilter) {
    val editor = sharedPreferences.edit()
    editor.putString(computeKey(userId), filter.toData().toString())
    // commit writes to storage before it returns.
    editor.commit()
}

/**
 * Null when nothing is saved for this user.
 */
fun sharedPreferencesReadNotificationsFilter(sharedPreferences: SharedPreferences, userId: Int): NotificationsFilter? {
    // A missing key returns null before any JSON is parsed.
    val data = sharedPreferences.getString(computeKey(userId), null) ?: return null
    // Stored text that is not a JSON object makes JSONObject throw JSONException.
    return notificationsFilterFromJSON(JSONObject(data))
}

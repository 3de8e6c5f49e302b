/*
 * Persists an ascents filter as a JSON string in SharedPreferences. The key combines the session
 * user and the logbook user, so each pair keeps its own filter.
 */
package com.galvira.auroraboard.local

import android.content.SharedPreferences

import com.galvira.auroraboard.model.AscentsFilter
import com.galvira.auroraboard.model.ascentsFilterFromJSON

import org.json.JSONObject

private fun computeKey(sessionUserID: Int, logbookUserID: Int): String {
    return "ascents_filter_for_sessionUserID_${sessionUserID}_logbookUserID_${logbookUserID}"
}

fun sharedPreferencesSaveAscentsFilter(sharedPreferences: SharedPreferences, sessionUserID: Int, logbookUserID: Int, filter: AscentsFilter) {
    val key = computeKey(sessionUserID, logbookUserID)
    val editor = sharedPreferences.edit()
    // commit writes synchronously, and its boolean result is not checked.
    editor.putString(key, filter.toData().toString())
    editor.commit()
}

fun sharedPreferencesReadAscentsFilter(sharedPreferences: SharedPreferences, sessionUserID: Int, logbookUserID: Int): AscentsFilter? {
    val key = computeKey(sessionUserID, logbookUserID)
    // A missing key yields null. A stored value that is not valid JSON makes the JSONObject
    // constructor throw.
    val data = sharedPreferences.getString(key, null) ?: return null
    return ascentsFilterFromJSON(JSONObject(data))
}

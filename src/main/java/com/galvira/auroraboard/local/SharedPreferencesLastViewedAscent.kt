/*
 * Remembers the UUID of the last viewed logbook entry in SharedPreferences, with one value for
 * each pair of session user and logbook user.
 */
package com.galvira.auroraboard.local

import android.content.SharedPreferences

private fun computeKey(sessionUserId: Int, logbookUserId: Int): String {
    return "lva_session_user_id_${sessionUserId}_logbook_user_id_${logbookUserId}"
}

fun sharedPreferencesSaveLastViewedLogbookEntryUUID(sharedPreferences: SharedPreferences, sessionUserId: Int, logbookUserId: Int, entryUUID: String) {
    val editor = sharedPreferences.edit()
    editor.putString(computeKey(sessionUserId, logbookUserId), entryUUID)
    editor.commit()
}

fun sharedPreferencesReadLastViewedLogbookEntryUUID(sharedPreferences: SharedPreferences, sessionUserId: Int, logbookUserId: Int): String? {
    // Returns null when no entry has been saved for that pair.
    return sharedPreferences.getString(computeKey(sessionUserId, logbookUserId), null)
}

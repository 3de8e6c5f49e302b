package com.galvira.auroraboard.local

import android.content.SharedPreferences

import com.galvira.auroraboard.view.ToolboxUnits

/**
 * One key per user, e.g. user 7 gives "toolbox_units_for_user_id_7".
 */
private fun computeKey(userId: Int): String {
    return "toolbox_units_for_user_id_${userId}"
}

/**
 * Stored by the enum value's name.
 */
fun sharedPreferencesSaveToolboxUnits(sharedPreferences: SharedPreferences, userId: Int, toolboxUnits: ToolboxUnits) {
    val editor = sharedPreferences.edit()
    editor.putString(computeKey(userId), toolboxUnits.name)
    editor.commit()
}

/**
 * Null when nothing is saved for this user.
 */
fun sharedPreferencesReadToolboxUnits(sharedPreferences: SharedPreferences, userId: Int): ToolboxUnits? {
    val name = sharedPreferences.getString(computeKey(userId), null) ?: return null
    return ToolboxUnits.valueOf(name)
}

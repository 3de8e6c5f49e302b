package com.galvira.auroraboard.local

import android.content.SharedPreferences

import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.model.jsonDataFromWall
import com.galvira.auroraboard.model.wallFromJSONData

import org.json.JSONArray

/**
 * One key per user, e.g. user 7 gives "recently_used_walls_for_user_id_7".
 */
private fun computeKey(userId: Int): String {
    return "recently_used_walls_for_user_id_${userId}"
}

/** How many walls the list keeps. */
private const val recentlyUsedWallsCount = 10

/**
 * Whole walls are stored as JSON, so a synthesized wall that is not in the walls table is kept
 * too. Most recently used first; empty when nothing is stored.
 */
fun sharedPreferencesReadRecentlyUsedWalls(sharedPreferences: SharedPreferences, userId: Int): List<Wall> {
    val data = sharedPreferences.getString(computeKey(userId), null) ?: return emptyList()
    val array = JSONArray(data)
    return (0 until array.length()).mapNotNull { wallFromJSONData(array.getJSONObject(it)) }
}

/**
 * Puts the wall first; an older entry with the same uuid is dropped, and so is the oldest wall
 * beyond the kept count. The wall comes before the user id, as AllServices passes it.
 */
fun sharedPreferencesCacheRecentlyUsedWall(sharedPreferences: SharedPreferences, wall: Wall, userId: Int) {
    val walls = listOf(wall) + sharedPreferencesReadRecentlyUsedWalls(sharedPreferences, userId).filter { it.uuid != wall.uuid }
    val data = JSONArray(walls.take(recentlyUsedWallsCount).map { jsonDataFromWall(it) })
    val editor = sharedPreferences.edit()
    editor.putString(computeKey(userId), data.toString())
    editor.commit()
}

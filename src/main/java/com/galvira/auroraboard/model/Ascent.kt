/*
 * Builds logbook entries from org.json data and defines the Ascent entry type.
 * logbookItemsFromJSONData walks an array and reads each object's "_type", then passes the object
 * to ascentFromJSONData or bidFromJSONData. Each of these returns null when a required key is
 * absent, and nulls are dropped. ascentsFilterFromJSON maps an optional "range" string onto
 * LogbookRange.
 */
package com.galvira.auroraboard.model

import java.io.Serializable
import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor never sets attemptCount, sessionCount or flash, so they start at 0, 0 and false
 * until a caller assigns them.
 */
class Ascent(uuid: String,
             val wallUUID: String?,
             override val climbUUID: String,
             override val angle: Int,
             override val isMirror: Boolean,
             override val bidCount: Int,
             override val userID: Int,
             val attemptId: Int,
             val quality: Int,
             val difficulty: Int,
             val isBenchmark: Boolean,
             override val comment: String,
             override val climbedAt: String): Serializable, LogbookItem {

    /**
     * Returns the text before the first space, so "d t" gives "d"; with no space the whole string
     * comes back.
     */
    override val climbedOn: String
        get() = climbedAt.split(" ")[0]

    override var attemptCount: Int = 0

    override var sessionCount: Int = 0

    var flash: Boolean = false

    override val uuid = uuid
}

fun logbookItemsFromJSONData(data: JSONArray): List<LogbookItem> {
    val items = mutableListOf<LogbookItem>()
    for (i in 0 until data.length()) {
        // getJSONObject throws a JSONException if an element is not an object, which aborts the
        // whole parse.
        data.getJSONObject(i).also {
            if (it.has("_type")) {
                // Objects lacking "_type", or whose type is neither "ascent" nor "bid", add
                // nothing.
                var item: LogbookItem? = when (it.getString("_type")) {
                    "ascent" -> ascentFromJSONData(it)
                    "bid" -> bidFromJSONData(it)
                    else -> null
                }
                item?.apply { items.add(this) }
            }
        }
    }
    return items
}

fun bidFromJSONData(data: JSONObject): Bid? {
    // Six keys are required; bid_count falls back to 1 and comment to an empty string.
    if (!data.has("uuid") || !data.has("user_id") || !data.has("climb_uuid") || !data.has("angle") || !data.has("is_mirror") ||
        !data.has("climbed_at")) {
        return null
    }

    val uuid = data.getString("uuid")
    // has only checks presence, so a value of the wrong type still makes getInt or getBoolean
    // throw.
    val userID = data.getInt("user_id")
    val climbUUID = data.getString("climb_uuid")
    val angle = data.getInt("angle")
    val isMirror = data.getBoolean("is_mirror")
    val bidCount = if (data.has("bid_count")) data.getInt("bid_count") else 1
    val comment = if (data.has("comment")) data.getString("comment") else ""
    val climbedAt = data.getString("climbed_at")
    return Bid(uuid, userID, climbUUID, angle, isMirror, bidCount, comment, climbedAt)
}

fun ascentFromJSONData(data: JSONObject): Ascent? {
    // Unlike bids, comment is required here; only bid_count is optional, defaulting to 1.
    if (!data.has("uuid") || !data.has("climb_uuid") || !data.has("angle") || !data.has("is_mirror") || !data.has("user_id") ||
        !data.has("attempt_id") || !data.has("quality") || !data.has("difficulty") || !data.has("is_benchmark") ||
        !data.has("comment") || !data.has("climbed_at")) {
        return null
    }

    val uuid = data.getString("uuid")
    val climbUUID = data.getString("climb_uuid")
    val angle = data.getInt("angle")
    val isMirror = data.getBoolean("is_mirror")
    val userID = data.getInt("user_id")
    val attemptId = data.getInt("attempt_id")
    val bidCount = if (data.has("bid_count")) data.getInt("bid_count") else 1
    val quality = data.getInt("quality")
    val difficulty = data.getInt("difficulty")
    val isBenchmark = data.getBoolean("is_benchmark")
    val comment = data.getString("comment")
    val climbedAt = data.getString("climbed_at")
    // The first nine arguments are positional and must follow the constructor order; wallUUID is
    // passed as null.
    return Ascent(uuid, null, climbUUID, angle, isMirror, bidCount, userID, attemptId, quality, difficulty =  difficulty, isBenchmark =  isBenchmark,
        comment =  comment, climbedAt = climbedAt)
}

fun ascentsFilterFromJSON(data: JSONObject): AscentsFilter {
    // A missing range, "all" or any unrecognised string yields LogbookRange.ALL.
    val range = if (!data.has("range")) {
        LogbookRange.ALL
    }else {
        when (data.getString("range")) {
            "day" -> LogbookRange.DAY
            "week" -> LogbookRange.WEEK
            "year" -> LogbookRange.YEAR
            "month" -> LogbookRange.MONTH
            else -> LogbookRange.ALL
        }
    }

    return AscentsFilter(range)
}

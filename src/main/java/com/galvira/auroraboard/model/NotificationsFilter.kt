package com.galvira.auroraboard.model

import org.json.JSONObject

/**
 * Paging cursors of a notifications request; null means unbounded.
 */
class NotificationsFilter(val before: String? = null, val after: String? = null) {
    /**
     * A null before or after is omitted, which notificationsFilterFromJSON reads back as null.
     */
    fun toData(): JSONObject {
        val data = JSONObject()
        before?.let { data.put("before", it) }
        after?.let { data.put("after", it) }
        return data
    }
}

fun notificationsFilterFromJSON(data: JSONObject): NotificationsFilter = NotificationsFilter(
    if (data.isNull("before")) null else data.getString("before"),
    if (data.isNull("after")) null else data.getString("after")
)

/*
 * Forwards the JSON array of delist-bid server events to the local SQLite handler, together with
 * the database obtained from AllServices.
 */
package com.galvira.auroraboard.service

import com.galvira.auroraboard.local.sqliteHandleDelistBidServerEvents
import com.galvira.auroraboard.remote.HandleDelistBidServerEvents
import org.json.JSONArray

object HandleDelistBidServerEventsImpl: HandleDelistBidServerEvents {

    // Remote Service implementation

    override fun handleDelistBidServerEvents(events: JSONArray) {
        sqliteHandleDelistBidServerEvents(getSqliteDatabase(AllServices), events)
    }
}

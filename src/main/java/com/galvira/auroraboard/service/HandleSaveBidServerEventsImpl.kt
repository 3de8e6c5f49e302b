/*
 * Forwards the JSON array of save-bid server events to the local SQLite handler, together with the
 * database obtained from AllServices.
 */
package com.galvira.auroraboard.service

import com.galvira.auroraboard.local.sqliteHandleSaveBidServerEvents
import com.galvira.auroraboard.remote.HandleSaveBidServerEvents
import org.json.JSONArray

object HandleSaveBidServerEventsImpl: HandleSaveBidServerEvents {

    // Remote Service implementation

    override fun handleSaveBidServerEvents(events: JSONArray) {
        sqliteHandleSaveBidServerEvents(getSqliteDatabase(AllServices), events)
    }
}

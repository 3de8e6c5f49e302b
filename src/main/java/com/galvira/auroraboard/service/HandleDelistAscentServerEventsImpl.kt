/*
 * Passes the delist-ascent events from the server straight to the SQLite handler, using the
 * database AllServices holds when the method runs.
 */
package com.galvira.auroraboard.service

import com.galvira.auroraboard.local.sqliteHandleDelistAscentServerEvents
import com.galvira.auroraboard.remote.HandleDelistAscentServerEvents
import org.json.JSONArray

object HandleDelistAscentServerEventsImpl: HandleDelistAscentServerEvents {

    override fun handleDelistAscentServerEvents(events: JSONArray) {
        sqliteHandleDelistAscentServerEvents(getSqliteDatabase(AllServices), events)
    }
}

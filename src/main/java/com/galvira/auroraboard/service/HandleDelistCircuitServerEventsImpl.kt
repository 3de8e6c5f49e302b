/*
 * Passes the delist-circuit events from the server straight to the SQLite handler, using the
 * database AllServices holds when the method runs.
 */
package com.galvira.auroraboard.service

import com.galvira.auroraboard.local.sqliteHandleDelistCircuitServerEvents
import com.galvira.auroraboard.remote.HandleDelistCircuitServerEvents
import org.json.JSONArray

object HandleDelistCircuitServerEventsImpl: HandleDelistCircuitServerEvents {

    override fun handleDelistCircuitServerEvents(events: JSONArray) {
        sqliteHandleDelistCircuitServerEvents(getSqliteDatabase(AllServices), events)
    }
}

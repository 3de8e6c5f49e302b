/*
 * Passes the save-circuit events from the server straight to the SQLite handler, using the
 * database AllServices holds when the method runs.
 */
package com.galvira.auroraboard.service

import com.galvira.auroraboard.local.sqliteHandleSaveCircuitServerEvents
import com.galvira.auroraboard.remote.HandleSaveCircuitServerEvents
import org.json.JSONArray

object HandleSaveCircuitServerEventsImpl: HandleSaveCircuitServerEvents {

    override fun handleSaveCircuitServerEvents(events: JSONArray) {
        sqliteHandleSaveCircuitServerEvents(getSqliteDatabase(AllServices), events)
    }
}

/*
 * Applies the save-circuit-climbs events with the same SQLite handler the save-circuit events use,
 * on the database AllServices holds at call time.
 */
package com.galvira.auroraboard.service

import com.galvira.auroraboard.local.sqliteHandleSaveCircuitServerEvents
import com.galvira.auroraboard.remote.HandleSaveCircuitClimbsServerEvents
import org.json.JSONArray

object HandleSaveCircuitClimbsServerEventsImpl: HandleSaveCircuitClimbsServerEvents {

    override fun handleSaveCircuitClimbsServerEvents(events: JSONArray) {
        sqliteHandleSaveCircuitServerEvents(getSqliteDatabase(AllServices), events)
    }
}

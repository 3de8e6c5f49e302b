/*
 * Applies the save-climb-circuits events with the same SQLite handler the save-circuit events use,
 * on the database AllServices holds at call time.
 */
package com.galvira.auroraboard.service

import com.galvira.auroraboard.local.sqliteHandleSaveCircuitServerEvents
import com.galvira.auroraboard.remote.HandleSaveClimbCircuitsServerEvents
import org.json.JSONArray

object HandleSaveClimbCircuitsServerEventsImpl: HandleSaveClimbCircuitsServerEvents {

    override fun handleSaveClimbCircuitsServerEvents(events: JSONArray) {
        sqliteHandleSaveCircuitServerEvents(getSqliteDatabase(AllServices), events)
    }
}

/*
 * Passes the save-ascent events from the server straight to the SQLite handler, using the database
 * AllServices holds when the method runs.
 */
package com.galvira.auroraboard.service

import com.galvira.auroraboard.local.sqliteHandleSaveAscentServerEvents
import com.galvira.auroraboard.remote.HandleSaveAscentServerEvents
import org.json.JSONArray

object HandleSaveAscentServerEventsImpl: HandleSaveAscentServerEvents {

    override fun handleSaveAscentServerEvents(events: JSONArray) {
        sqliteHandleSaveAscentServerEvents(getSqliteDatabase(AllServices), events)
    }
}

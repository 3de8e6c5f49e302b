package com.galvira.auroraboard.remote

import org.json.JSONArray
import org.json.JSONException

/**
 * Interface for a method that may override CentralServer.handleSaveCircuitClimbsServerEvents.
 */
internal interface HandleSaveCircuitClimbsServerEvents {
    /**
     * Conditionally handles each event on centralServerSaveCircuitClimbs success.
     *
     * Override to perform post-save actions (e.g. data persistence).
     *
     * @param events the list of events delivered with the response body
     */
    @Throws(JSONException::class)
    fun handleSaveCircuitClimbsServerEvents(events: JSONArray)
}

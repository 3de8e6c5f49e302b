package com.galvira.auroraboard.remote

import org.json.JSONArray
import org.json.JSONException

/**
 * Interface for a method that may override CentralServer.handleSaveClimbCircuitsServerEvents.
 */
internal interface HandleSaveClimbCircuitsServerEvents {
    /**
     * Conditionally handles each event on centralServerSaveClimbCircuits success.
     *
     * Override to perform post-save actions (e.g. data persistence).
     *
     * @param events the list of events delivered with the response body
     */
    @Throws(JSONException::class)
    fun handleSaveClimbCircuitsServerEvents(events: JSONArray)
}

package com.galvira.auroraboard.remote

import org.json.JSONArray
import org.json.JSONException

/**
 * Interface for a method that may override CentralServer.handleDelistAscentServerEvents.
 */
internal interface HandleDelistAscentServerEvents {
    /**
     * Conditionally handles each event on centralServerDelistAscent success.
     *
     * Override to perform post-delist actions (e.g. data persistence).
     *
     * @param events the list of events delivered with the response body
     */
    @Throws(JSONException::class)
    fun handleDelistAscentServerEvents(events: JSONArray)
}

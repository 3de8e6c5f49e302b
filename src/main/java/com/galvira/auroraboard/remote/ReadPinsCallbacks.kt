package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.Pin

/**
 * Callbacks for CentralServer.readPins.
 */
interface ReadPinsCallbacks {
    /**
     * Callback for CentralServer.readPins success.
     *
     * @param pins the list of pins returned from the read query
     */
    fun onReadPinsSuccess(pins: List<Pin>)

    /**
     * Callback for CentralServer.readPins failure.
     */
    fun onReadPinsFailure()
}

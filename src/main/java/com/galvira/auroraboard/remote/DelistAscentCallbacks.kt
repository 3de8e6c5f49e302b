package com.galvira.auroraboard.remote

/**
 * Callbacks for CentralServer.delistAscent.
 */
interface DelistAscentCallbacks {
    /**
     * Callback for CentralServer.delistAscent success.
     */
    fun onDelistAscentSuccess()

    /**
     * Callback for CentralServer.delistAscent failure.
     */
    fun onDelistAscentFailure()
}

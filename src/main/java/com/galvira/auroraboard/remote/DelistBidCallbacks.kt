package com.galvira.auroraboard.remote

/**
 * Callbacks for CentralServer.delistBid.
 */
interface DelistBidCallbacks {
    /**
     * Callback for CentralServer.delistBid success.
     */
    fun onDelistBidSuccess()

    /**
     * Callback for CentralServer.delistBid failure.
     */
    fun onDelistBidFailure()
}

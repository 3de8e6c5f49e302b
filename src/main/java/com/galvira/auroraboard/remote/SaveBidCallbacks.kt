package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.BidDetails

/**
 * Callbacks for CentralServer.saveBid.
 */
interface SaveBidCallbacks {
    /**
     * Callback for CentralServer.saveBid success.
     *
     * @param details the saved bid details
     */
    fun onSaveBidSuccess(details: BidDetails)

    /**
     * Callback for CentralServer.saveBid failure.
     */
    fun onSaveBidFailure()
}

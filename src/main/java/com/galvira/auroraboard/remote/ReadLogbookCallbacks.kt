package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.LogbookItem

/**
 * Callbacks for CentralServer.readLogbook.
 */
interface ReadLogbookCallbacks {
    /**
     * Callback for CentralServer.readLogbook success.
     *
     * @param entries the list of logbook items returned from the read query
     */
    fun onReadLogbookSuccess(entries: List<LogbookItem>)

    /**
     * Callback for CentralServer.readLogbook failure.
     */
    fun onReadLogbookFailure()
}

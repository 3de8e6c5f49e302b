package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.AscentDetails

/**
 * Callbacks for CentralServer.saveAscent.
 */
interface SaveAscentCallbacks {
    /**
     * Callback for CentralServer.saveAscent success.
     *
     * @param details the saved ascent details
     */
    fun onSaveAscentSuccess(details: AscentDetails)

    /**
     * Callback for CentralServer.saveAscent failure.
     */
    fun onSaveAscentFailure()
}

package com.galvira.auroraboard.remote

/**
 * Callbacks for CentralServer.saveClimbCircuits.
 */
interface SaveClimbCircuitsCallbacks {
    /**
     * Callback for CentralServer.saveClimbCircuits success.
     */
    fun onSaveClimbCircuitsSuccess()

    /**
     * Callback for CentralServer.saveClimbCircuits failure.
     */
    fun onSaveClimbCircuitsFailure()
}

package com.galvira.auroraboard.remote

/**
 * Callbacks for CentralServer.saveCircuitClimbs.
 */
interface SaveCircuitClimbsCallbacks {
    /**
     * Callback for CentralServer.saveCircuitClimbs success.
     */
    fun onSaveCircuitClimbsSuccess()

    /**
     * Callback for CentralServer.saveCircuitClimbs failure.
     */
    fun onSaveCircuitClimbsFailure()
}

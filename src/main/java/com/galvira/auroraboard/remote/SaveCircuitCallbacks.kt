package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.CircuitDetails

/**
 * Callbacks for CentralServer.saveCircuit.
 */
interface SaveCircuitCallbacks {
    /**
     * Callback for CentralServer.saveCircuit success.
     *
     * @param details the saved circuit details
     */
    fun onSaveCircuitSuccess(details: CircuitDetails)

    /**
     * Callback for CentralServer.saveCircuit failure.
     */
    fun onSaveCircuitFailure()
}

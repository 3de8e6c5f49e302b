package com.galvira.auroraboard.remote

/**
 * Callbacks for CentralServer.delistCircuit.
 */
interface DelistCircuitCallbacks {
    /**
     * Callback for CentralServer.delistCircuit success.
     */
    fun onDelistCircuitSuccess()

    /**
     * Callback for CentralServer.delistCircuit failure.
     */
    fun onDelistCircuitFailure()
}

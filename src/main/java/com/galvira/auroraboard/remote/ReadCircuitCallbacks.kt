package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.Circuit

/**
 * Callbacks for CentralServer.readCircuit.
 */
interface ReadCircuitCallbacks {
    /**
     * Callback for CentralServer.readCircuit success.
     *
     * @param circuit the circuit read
     */
    fun onReadCircuitSuccess(circuit: Circuit)

    /**
     * Callback for CentralServer.readCircuit failure.
     */
    fun onReadCircuitFailure()
}

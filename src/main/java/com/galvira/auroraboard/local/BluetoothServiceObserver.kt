package com.galvira.auroraboard.local

/**
 * Receives the Bluetooth service's connection changes on the main thread.
 */
interface BluetoothServiceObserver {
    /**
     * Called after the board was disconnected.
     *
     * @param ledWall the board that is no longer connected
     */
    fun onDidDisconnectFromWall(ledWall: LEDWall)
}

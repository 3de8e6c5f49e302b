package com.galvira.auroraboard.local

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.galvira.auroraboard.model.ClimbPlacementMinimalData

/**
 * The connection to an LED board (a simulated one, see LEDWall) and the observers of its changes.
 */
class BluetoothService {
    private val observers = mutableListOf<BluetoothServiceObserver>()
    private var ledWall: LEDWall? = null

    fun addObserver(observer: BluetoothServiceObserver) {
        observers.add(observer)
    }

    fun removeObserver(observer: BluetoothServiceObserver) {
        observers.remove(observer)
    }

    /**
     * Replaces any board connected before.
     */
    fun connect(ledWall: LEDWall) {
        Log.d("<AuroraBoard>", "<BluetoothService><connect> ${ledWall.name}")
        this.ledWall = ledWall
    }

    fun isConnected(): Boolean = ledWall != null

    fun getConnectionKind(wallMatchBits: WallMatchBits): ConnectionKind {
        val ledWall = ledWall ?: return ConnectionKind.NOT_CONNECTED
        return if (ledWall.wallMatchBits == wallMatchBits) ConnectionKind.CONNECTED_DOES_MATCH
            else ConnectionKind.CONNECTED_DOES_NOT_MATCH
    }

    /**
     * Lights the placements that have an LED in their role's LED colour, on a connected board that
     * matches the wall; otherwise sends nothing.
     */
    fun display(climbPlacementMinimalData: List<ClimbPlacementMinimalData>, wallMatchBits: WallMatchBits, climbUUID: String) {
        if (getConnectionKind(wallMatchBits) != ConnectionKind.CONNECTED_DOES_MATCH) return
        val leds = LinkedHashMap<Int, String>()
        for (placement in climbPlacementMinimalData) {
            placement.position?.let { leds[it] = placement.ledColor }
        }
        ledWall?.light(climbUUID, leds)
    }

    /**
     * Does nothing when not connected; otherwise tells the observers on the main thread.
     */
    fun disconnect() {
        val ledWall = ledWall ?: return
        this.ledWall = null
        Log.d("<AuroraBoard>", "<BluetoothService><disconnect> ${ledWall.name}")
        Handler(Looper.getMainLooper()).post {
            for (observer in observers.toList()) {
                observer.onDidDisconnectFromWall(ledWall)
            }
        }
    }

    fun isBluetoothSupported(context: Context): Boolean =
        context.getSystemService(BluetoothManager::class.java)?.adapter != null

    fun isBluetoothEnabled(context: Context): Boolean =
        context.getSystemService(BluetoothManager::class.java)?.adapter?.isEnabled == true

    fun enableBluetoothIntentFactory(): Intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
}

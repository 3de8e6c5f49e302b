package com.galvira.auroraboard.service

import android.util.Log

import com.galvira.auroraboard.remote.centralServerSaveExhibit

/**
 * Tells the central server which climb a board shows, off the calling thread.
 */
class ExhibitLogger {
    /**
     * Nothing is logged for a board without a serial number. A failure is only logged locally.
     */
    fun saveExhibit(host: String, token: String, climbUUID: String, serialNumber: String?) {
        if (serialNumber == null) return
        Thread {
            try {
                centralServerSaveExhibit(host, token, climbUUID, serialNumber)
            } catch (e: Exception) {
                Log.d("<AuroraBoard>", "<ExhibitLogger><saveExhibit> Could not save the exhibit: $e")
            }
        }.start()
    }
}

package com.galvira.auroraboard.viewmodel

/**
 * Whether the climb screens show climbs mirrored.
 */
class MirrorStuff {
    var mirrored: Boolean = false
        private set

    fun toggleMirrored() {
        mirrored = !mirrored
    }
}

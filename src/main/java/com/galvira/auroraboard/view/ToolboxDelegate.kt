package com.galvira.auroraboard.view

/**
 * Told of changes the user makes in the Toolbox. Values set on the Toolbox by code are not
 * reported back.
 */
interface ToolboxDelegate {

    /**
     * The shown frame changed (playback, scrubber, previous or next). Frames start at 0.
     */
    fun onFrameChanged(frame: Int)

    /**
     * The user chose a pace in milliseconds per frame, or went back to the default pace.
     */
    fun onFramesPaceChanged(framesPace: Int)

    /**
     * The user flipped the units of the position and length labels.
     */
    fun onToolboxUnitsChanged(units: ToolboxUnits)
}

package com.galvira.auroraboard.local

/**
 * Stand-in: the LED board is simulated (no Bluetooth board can be had here). The simulated board
 * has a name and the layout and product size it is built for, and keeps what it was last sent:
 * the climb and its lit LEDs, LED position to the role's LED colour.
 */
class LEDWall(val name: String, val wallMatchBits: WallMatchBits) {
    var climbUUID: String? = null
        private set
    var litLEDs: Map<Int, String> = emptyMap()
        private set

    fun light(climbUUID: String, leds: Map<Int, String>) {
        this.climbUUID = climbUUID
        litLEDs = leds
    }
}

package com.galvira.auroraboard.local

import com.galvira.auroraboard.model.AutoDisconnectInterval

/**
 * The fixed choices the settings offer, in seconds; the first, a null interval, never disconnects.
 */
fun hcReadAutoDisconnectIntervals(): List<AutoDisconnectInterval> {
    return listOf(
        AutoDisconnectInterval(null, "Never"),
        AutoDisconnectInterval(60, "1 minute"),
        AutoDisconnectInterval(300, "5 minutes"),
        AutoDisconnectInterval(600, "10 minutes"),
        AutoDisconnectInterval(900, "15 minutes"),
        AutoDisconnectInterval(1800, "30 minutes"),
        AutoDisconnectInterval(3600, "1 hour")
    )
}

package com.galvira.auroraboard.model

/**
 * An interval in seconds with its display name; a null interval never disconnects.
 */
class AutoDisconnectInterval(val interval: Int?, val name: String)

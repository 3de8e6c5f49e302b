package com.galvira.auroraboard.model

import java.io.Serializable
import java.util.UUID

/**
 * The editable part of a circuit. color is hex without '#'.
 */
class CircuitDetails(
    val uuid: String,
    val name: String,
    val description: String,
    val color: String,
    val isPublic: Boolean
) : Serializable {
    /**
     * A new circuit: fresh 32-character uuid, empty texts, the first standard colour, public.
     */
    constructor() : this(UUID.randomUUID().toString().replace("-", ""), "", "", "808080", true)
}

package com.galvira.auroraboard.model

/**
 * A circuit row with the uuids of its climbs in circuit order.
 */
class Circuit(
    val uuid: String,
    val userId: Int,
    val name: String,
    val description: String,
    val color: String,
    val isPublic: Boolean,
    val isListed: Boolean,
    val createdAt: String,
    val climbUUIDs: List<String>
)

package com.galvira.auroraboard.model

import java.io.Serializable

/**
 * A circuit as a profile shows it; count is the number of its climbs.
 */
class ProfileCircuit(
    val uuid: String,
    val name: String,
    val description: String,
    val color: String,
    val count: Int,
    val isPublic: Boolean,
    val isListed: Boolean,
    val userID: Int,
    val createdAt: String
) : ProfileItem, Serializable

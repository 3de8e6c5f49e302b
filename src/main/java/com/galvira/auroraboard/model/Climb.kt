package com.galvira.auroraboard.model

import java.io.Serializable
import java.util.Locale

class Climb(
    val uuid: String,
    val layoutId: Int,
    val setterId: Int,
    val setterUsername: String,
    val name: String,
    val description: String,
    val hsm: Int,
    val edgeLeft: Int,
    val edgeRight: Int,
    val edgeBottom: Int,
    val edgeTop: Int,
    val framesCount: Int,
    val framesPace: Int,
    val placements: Set<ClimbPlacement>,
    val isDraft: Boolean,
    val isListed: Boolean,
    val createdAt: String
) : Serializable {
    /**
     * More than one frame makes a route; one or zero frames make a boulder.
     */
    val type: ClimbType get() = if (framesCount > 1) ClimbType.Route else ClimbType.Boulder
    val isRoute get() = type == ClimbType.Route
    /**
     * Matching is allowed unless the lowercased description contains "no match".
     */
    val isMatching get() = !description.lowercase(Locale.getDefault()).contains("no match")
    fun deepLinkURL(host: String) = "https://$host/climbs/$uuid"
}

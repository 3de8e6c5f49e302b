package com.galvira.auroraboard.controller

import com.galvira.auroraboard.model.Climb

/**
 * Listed, published climbs are seen by everyone; drafts and unlisted climbs only by their setter.
 */
fun climbCanBeSeen(climb: Climb, userId: Int): Boolean {
    return (climb.isListed && !climb.isDraft) || climb.setterId == userId
}

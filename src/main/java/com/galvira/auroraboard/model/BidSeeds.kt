/*
 * Holds bid data with a whole Climb and a Date; bidCount comes before userID here, unlike in Bid's
 * constructor.
 */
package com.galvira.auroraboard.model

import java.io.Serializable
import java.util.Date

class BidSeeds(val uuid: String,
               val climb: Climb,
               val angle: Int,
               val isMirror: Boolean,
               val bidCount: Int,
               val userID: Int,
               val comment: String,
               val climbedAt: Date): Serializable

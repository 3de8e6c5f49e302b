/*
 * Holds a bid's fields with climbedAt as a Date, like Bid but without LogbookItem or Serializable.
 */
package com.galvira.auroraboard.model

import java.util.Date

class BidDetails(val uuid: String,
                 val userID: Int,
                 val climbUUID: String,
                 val angle: Int,
                 val isMirror: Boolean,
                 val bidCount: Int,
                 val comment: String,
                 val climbedAt: Date)

/*
 * Models a bid as a LogbookItem with the same climbedOn rule as Ascent, but with no attempt,
 * quality, difficulty or benchmark data.
 */
package com.galvira.auroraboard.model

import java.io.Serializable

class Bid(override val uuid: String,
          override val userID: Int,
          override val climbUUID: String,
          override val angle: Int,
          override val isMirror: Boolean,
          override val bidCount: Int,
          override val comment: String,
          override val climbedAt: String): Serializable, LogbookItem {

    override val climbedOn: String
        get() = climbedAt.split(" ")[0]

    override var attemptCount: Int = 0

    override var sessionCount: Int = 0
}

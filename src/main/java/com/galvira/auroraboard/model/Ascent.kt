package com.galvira.auroraboard.model

import java.io.Serializable

/**
 * wallUUID is nullable, and ascentFromJSONData always passes null because the JSON has no wall
 * field.
 */
class Ascent(uuid: String,
             val wallUUID: String?,
             override val climbUUID: String,
             override val angle: Int,
             override val isMirror: Boolean,
             override val bidCount: Int,
             override val userID: Int,
             val attemptId: Int,
             val quality: Int,
             val difficulty: Int,
             val isBenchmark: Boolean,
             override val comment: String,
             override val climbedAt: String): Serializable, LogbookItem {

    /**
     * Text before the first space of climbedAt, so "D T" gives "D". A string with no space is
     * returned whole.
     */
    override val climbedOn: String
        get() = climbedAt.split(" ")[0]

    /**
     * Both counters start at 0 and are not set in this class.
     */
    override var attemptCount: Int = 0

    override var sessionCount: Int = 0

    var flash: Boolean = false

    override val uuid = uuid
}

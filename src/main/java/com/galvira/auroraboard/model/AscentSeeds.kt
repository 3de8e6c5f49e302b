/*
 * Holds ascent data tied to a whole Climb rather than a climb UUID, with a Date timestamp and
 * nullable quality and difficulty that AscentSavable.isSavable checks.
 */
package com.galvira.auroraboard.model

import java.io.Serializable
import java.util.Date

class AscentSeeds(uuid: String,
                  val climb: Climb,
                  val angle: Int,
                  val isMirror: Boolean,
                  val userID: Int,
                  val attemptId: Int,
                  val bidCount: Int,
                  override val quality: Int?,
                  override val difficulty: Int?,
                  val isBenchmark: Boolean,
                  val comment: String,
                  val climbedAt: Date): Serializable, AscentSavable {
    val uuid = uuid
}

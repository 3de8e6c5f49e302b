/*
 * Holds a link tied to a climb UUID; foreignUsername, angle and thumbnail are nullable.
 */
package com.galvira.auroraboard.model

class  BetaLink(val climbUUID: String,
                val link: String,
                val foreignUsername: String?,
                val angle: Int?,
                val thumbnail: String?,
                val isListed: Boolean,
                val createdAt: String)

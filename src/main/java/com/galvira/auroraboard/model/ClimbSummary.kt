/*
 * Listing data of one climb; createdAt stays a string and is not parsed as a date here.
 */
package com.galvira.auroraboard.model

class ClimbSummary(
    val uuid: String,
    val layoutId: Int,
    val setterId: Int,
    val setterUsername: String,
    val name: String,
    val description: String,
    val framesCount: Int,
    val framesPace: Int,
    val isDraft: Boolean,
    val isListed: Boolean,
    val createdAt: String
)

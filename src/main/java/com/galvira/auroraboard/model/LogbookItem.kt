/*
 * Shared shape of a logbook entry, in which only sessionCount and attemptCount are mutable.
 */
package com.galvira.auroraboard.model

interface LogbookItem {
    val uuid: String
    val userID: Int
    val climbUUID: String
    val angle: Int
    val isMirror: Boolean
    val bidCount: Int
    var sessionCount: Int
    var attemptCount: Int
    val comment: String
    val climbedAt: String
    val climbedOn: String
}

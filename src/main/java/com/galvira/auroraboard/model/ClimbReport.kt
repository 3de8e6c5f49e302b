/*
 * Plain holder of a user id, a climb UUID and a message.
 */
package com.galvira.auroraboard.model

class ClimbReport(val userId: Int, val climbUUID: String, val message: String)

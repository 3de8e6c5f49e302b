/*
 * Holds one exhibit record as three plain strings, with no behaviour.
 */
package com.galvira.auroraboard.model

class Exhibit(val climbUUID: String, val serialNumber: String, val createdAt: String)

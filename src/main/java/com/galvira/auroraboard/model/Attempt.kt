package com.galvira.auroraboard.model

/**
 * A row of attempts. Id 0 and id 1 (a flash) are treated specially by the logbook.
 */
class Attempt(val id: Int, val name: String, val position: Int)

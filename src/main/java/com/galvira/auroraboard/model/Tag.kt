package com.galvira.auroraboard.model

/**
 * A user's named mark on an entity ("~flag" likes a climb, "~block" hides it). isListed false
 * takes the mark back.
 */
class Tag(val entityUUID: String, val userId: Int, val name: String, val isListed: Boolean)

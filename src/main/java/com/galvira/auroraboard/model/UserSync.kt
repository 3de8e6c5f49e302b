package com.galvira.auroraboard.model

/**
 * The server's timestamp of the last sync of a user's table, sent back verbatim.
 */
class UserSync(val userId: Int, val tableName: String, val lastSynchronizedAt: String)

package com.galvira.auroraboard.model

/**
 * The server's timestamp of the last sync of a shared table, sent back verbatim.
 */
class SharedSync(val tableName: String, val lastSynchronizedAt: String)

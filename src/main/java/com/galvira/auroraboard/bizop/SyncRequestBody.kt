package com.galvira.auroraboard.bizop

/**
 * A request body for the central server's sync endpoint; toString gives the JSON text sent.
 */
interface SyncRequestBody {
    override fun toString(): String
}

package com.galvira.auroraboard.service

import com.galvira.auroraboard.net.APIServer

/**
 * The sync with the central server, through its syncer.
 */
class SyncServices(apiServer: APIServer) {
    val syncer = Syncer(apiServer)
}

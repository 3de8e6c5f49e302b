package com.galvira.auroraboard.net

/**
 * The central server that the calls taking an APIServer talk to: they open https://<host>/...
 */
class APIServer(val host: String)

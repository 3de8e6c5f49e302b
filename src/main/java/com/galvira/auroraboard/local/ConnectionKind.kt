package com.galvira.auroraboard.local

/**
 * The bulb's three states: a board that matches the wall, one that does not, or none.
 */
enum class ConnectionKind { CONNECTED_DOES_MATCH, CONNECTED_DOES_NOT_MATCH, NOT_CONNECTED }

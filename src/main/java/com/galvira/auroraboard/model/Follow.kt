package com.galvira.auroraboard.model

class Follow(val followeeId: Int, val followerId: Int, val state: State) {
    enum class State {
        NONE, PENDING, ACCEPTED, UNFOLLOWED
    }
}

/**
 * Reads the lowercase state name the server uses ("pending", ...); anything else is NONE.
 */
fun followStateFromString(string: String): Follow.State =
    Follow.State.values().firstOrNull { it.name.lowercase() == string } ?: Follow.State.NONE

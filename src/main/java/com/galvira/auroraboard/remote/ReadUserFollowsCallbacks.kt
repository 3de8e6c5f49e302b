package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.Profile

/**
 * Callbacks for CentralServer.readUserFollows.
 */
interface ReadUserFollowsCallbacks {
    /**
     * Callback for CentralServer.readUserFollows success.
     *
     * @param profiles the followers or followees read
     */
    fun onReadUserFollowsSuccess(profiles: List<Profile>)

    /**
     * Callback for CentralServer.readUserFollows failure.
     */
    fun onReadUserFollowsFailure()
}

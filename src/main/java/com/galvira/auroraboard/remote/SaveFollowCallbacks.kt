package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.Follow

/**
 * Callbacks for CentralServer.saveFollow.
 */
interface SaveFollowCallbacks {
    /**
     * Callback for CentralServer.saveFollow success.
     *
     * @param follow the follow as the server saved it
     */
    fun onSaveFollowSuccess(follow: Follow)

    /**
     * Callback for CentralServer.saveFollow failure.
     */
    fun onSaveFollowFailure()
}

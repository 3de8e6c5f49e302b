package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.Profile

/**
 * Callbacks for CentralServer.readProfile.
 */
interface ReadProfileCallbacks {
    /**
     * Callback for CentralServer.readProfile success.
     *
     * @param profile the profile read
     */
    fun onReadProfileSuccess(profile: Profile)

    /**
     * Callback for CentralServer.readProfile when the server knows no such user.
     */
    fun onReadProfileNotFound()

    /**
     * Callback for CentralServer.readProfile failure.
     */
    fun onReadProfileFailure()
}

package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.ProfileValidationErrors

/**
 * Callbacks for CentralServer.saveProfile.
 */
interface SaveProfileCallbacks {
    /**
     * Callback for CentralServer.saveProfile success.
     */
    fun onSaveProfileSuccess()

    /**
     * Callback for CentralServer.saveProfile when the server refuses some fields.
     *
     * @param errors the server's errors, field by field
     */
    fun onSaveProfileValidationErrors(errors: ProfileValidationErrors)

    /**
     * Callback for CentralServer.saveProfile failure.
     */
    fun onSaveProfileFailure()
}

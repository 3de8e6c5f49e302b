package com.galvira.auroraboard.controller

import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.SignInDetails
import com.galvira.auroraboard.service.AllServices

/**
 * Signs in through AllServices.signIn on a worker thread; on success the account is synced next.
 */
class SignInActivity : AccountFormActivity(R.layout.activity_sign_in, R.string.sign_in_failed) {
    override fun request(): () -> Any {
        val details = SignInDetails(usernameInput.text.toString(), passwordInput.text.toString())
        return { AllServices.signIn(details) }
    }
}

/*
 * Adds an email field to the account form and builds the sign-up request from it with the username
 * and password fields.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import android.widget.EditText
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.SignUpDetails
import com.galvira.auroraboard.service.AllServices

/**
 * Signs up through AllServices.signUp on a worker thread; on success the account is synced next.
 */
class SignUpActivity : AccountFormActivity(R.layout.activity_sign_up, R.string.sign_up_failed) {
    private lateinit var emailAddressInput: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Looked up after super.onCreate. request reads this lateinit field, so the field must be
        // set before request is first called.
        emailAddressInput = findViewById(R.id.email_address_input)
    }

    /**
     * The field texts are read here, when request is called. The returned lambda only carries the
     * details built from them.
     */
    override fun request(): () -> Any {
        val details = SignUpDetails(usernameInput.text.toString(), emailAddressInput.text.toString(),
            passwordInput.text.toString())
        return { AllServices.signUp(details) }
    }
}

package com.galvira.auroraboard.controller

import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.galvira.auroraboard.R

/**
 * The signed-out start: a choice of signing in or signing up. It stays beneath either form, so
 * Back returns to the choice.
 */
class AuthActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)
        findViewById<Button>(R.id.sign_in_button).setOnClickListener { startSignInActivity(this) }
        findViewById<Button>(R.id.sign_up_button).setOnClickListener { startSignUpActivity(this) }
    }
}

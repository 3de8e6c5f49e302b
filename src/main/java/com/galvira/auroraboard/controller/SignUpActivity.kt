package com.galvira.auroraboard.controller

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galvira.auroraboard.R
import com.galvira.auroraboard.failure.ValidationException
import com.galvira.auroraboard.model.SignUpDetails
import com.galvira.auroraboard.service.AllServices

/**
 * Signs in through AllServices.signUp on a worker thread; on success the account is synced next.
 */
class SignUpActivity : AppCompatActivity() {
    private lateinit var usernameInput: EditText
    private lateinit var emailAddressInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var errorText: TextView
    private lateinit var submitButton: Button
    private lateinit var progress: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)
        usernameInput = findViewById(R.id.username_input)
        emailAddressInput = findViewById(R.id.email_address_input)
        passwordInput = findViewById(R.id.password_input)
        errorText = findViewById(R.id.error_text)
        submitButton = findViewById(R.id.submit_button)
        progress = findViewById(R.id.progress)
        submitButton.setOnClickListener { submit() }
    }

    private fun submit() {
        Log.d("<AuroraBoard>", "<SignUpActivity><submit> BEGIN")
        val details = SignUpDetails(usernameInput.text.toString(), emailAddressInput.text.toString(),
            passwordInput.text.toString())
        errorText.visibility = View.GONE
        progress.visibility = View.VISIBLE
        submitButton.isEnabled = false
        Thread {
            // null means signed up; otherwise the text to show.
            val error = try {
                AllServices.signUp(details)
                null
            } catch (e: ValidationException) {
                validationIssuesText(e)
            } catch (e: Exception) {
                Log.d("<AuroraBoard>", "<SignUpActivity><submit> $e")
                getString(R.string.sign_up_failed)
            }
            Handler(Looper.getMainLooper()).post { finished(error) }
        }.start()
    }

    private fun finished(error: String?) {
        progress.visibility = View.GONE
        submitButton.isEnabled = true
        if (error == null) {
            startSyncActivity(this)
            finishAffinity()
        } else {
            errorText.text = error
            errorText.visibility = View.VISIBLE
        }
    }
}

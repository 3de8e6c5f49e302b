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

/**
 * The sign-in and sign-up forms: sends the form through AllServices on a worker thread, shows the
 * validation issues or the failure text, and on success goes on to sync the account.
 */
abstract class AccountFormActivity(private val layoutRes: Int, private val failedTextRes: Int) : AppCompatActivity() {
    protected lateinit var usernameInput: EditText
    protected lateinit var passwordInput: EditText
    private lateinit var errorText: TextView
    private lateinit var submitButton: Button
    private lateinit var progress: ProgressBar

    /** Reads the form (main thread) and returns the call that sends it (worker thread; throws on failure). */
    protected abstract fun request(): () -> Any

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutRes)
        usernameInput = findViewById(R.id.username_input)
        passwordInput = findViewById(R.id.password_input)
        errorText = findViewById(R.id.error_text)
        submitButton = findViewById(R.id.submit_button)
        progress = findViewById(R.id.progress)
        submitButton.setOnClickListener { submit() }
    }

    private fun submit() {
        Log.d("<AuroraBoard>", "<${javaClass.simpleName}><submit> BEGIN")
        val send = request()
        errorText.visibility = View.GONE
        progress.visibility = View.VISIBLE
        submitButton.isEnabled = false
        Thread {
            // null means it succeeded; otherwise the text to show.
            val error = try {
                send()
                null
            } catch (e: ValidationException) {
                validationIssuesText(e)
            } catch (e: Exception) {
                Log.d("<AuroraBoard>", "<${javaClass.simpleName}><submit> $e")
                getString(failedTextRes)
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

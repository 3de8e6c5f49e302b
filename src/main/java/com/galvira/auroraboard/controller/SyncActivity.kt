/*
 * Runs a data sync behind a screen built in code, then routes the user onward. onCreate builds two
 * hidden panels, a spinner with a label and an error panel with a message plus retry, sign-up and
 * sign-in buttons, and subscribes to the SyncViewModel state. onResume starts a sync. Each state
 * change toggles the panels, and a finished sync repeats the launch checks on session, user and
 * walls to pick the next screen.
 */
package com.galvira.auroraboard.controller

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.R
import com.galvira.auroraboard.service.AllServices

class SyncActivity : AppCompatActivity() {

    private lateinit var progress: LinearLayout
    private lateinit var error: LinearLayout
    /**
     * Kept as a field because updateState swaps its text between the sync, user and
     * unexpected-state errors.
     */
    private lateinit var message: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val view = LinearLayout(this)
        run {
            view.orientation = LinearLayout.VERTICAL
            view.gravity = Gravity.CENTER
            val params = LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            // Converts 10dp to pixels for the current screen; at density 2.0 this gives a 20 pixel
            // margin on each side.
            val margin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                10F, resources.displayMetrics
            ).toInt()
            params.setMargins(margin, margin, margin, margin)
            view.layoutParams = params
        }

        progress = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            // Both panels start hidden, so nothing shows until the first state arrives from the
            // view model.
            visibility = View.GONE
        }
        run {
            val view = ProgressBar(this)
            view.layoutParams = ViewGroup.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
            progress.addView(view)
        }
        run {
            val view = TextView(this)
            view.setText(R.string.synchronizing)
            view.layoutParams = ViewGroup.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
            progress.addView(view)
        }
        view.addView(progress)

        error = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            visibility = View.GONE
        }
        run {
            message = TextView(this)
            message.setText(R.string.sync_error)
            message.layoutParams = ViewGroup.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
            error.addView(message)
        }
        run {
            val button = Button(this)
            button.setText(R.string.Retry_Sync)
            button.layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            button.setOnClickListener {
                retryClicked()
            }
            error.addView(button)
        }
        run {
            val button = Button(this)
            button.setText(R.string.Sign_Up)
            button.layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            button.setOnClickListener {
                signUpClicked()
            }
            error.addView(button)
        }
        run {
            val button = Button(this)
            button.setText(R.string.Sign_In)
            button.layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            button.setOnClickListener {
                signInClicked()
            }
            error.addView(button)
        }
        view.addView(error)

        setContentView(view)

        // ViewModelProvider returns the same SyncViewModel for this activity across configuration
        // changes, so the observer and startSync act on one shared state.
        ViewModelProvider(this).get(SyncViewModel::class.java).observeState(this, Observer { state ->
            updateState(state)
        })
    }

    override fun onResume() {
        super.onResume()
        // Sync starts on every resume, so returning to this screen retries automatically.
        startSync()
    }

    private fun startSync() {
        ViewModelProvider(this).get(SyncViewModel::class.java).sync()
    }

    private fun retryClicked() {
        startSync()
    }

    private fun signUpClicked() {
        startSignUpActivity(this)
        // Clears the task so back cannot return to the sync or error screen.
        finishAffinity()
    }

    private fun signInClicked() {
        startSignInActivity(this)
        finishAffinity()
    }

    private fun updateState(state: SyncViewModelState) {
        Log.d("<AuroraBoard>", "<SyncActivity><updateState> BEGIN")
        when (state) {
            SyncViewModelState.SYNCING -> {
                error.visibility = View.GONE
                progress.visibility = View.VISIBLE
            }
            SyncViewModelState.ERROR -> {
                message.setText(R.string.sync_error)
                progress.visibility = View.GONE
                error.visibility = View.VISIBLE
            }
            SyncViewModelState.FINISHED -> {
                // A finished sync repeats the splash routing but does not forward the launching
                // intent's data to the home screen.
                val session = AllServices.readSession()
                if (session == null) {
                    startAuthActivity(this)
                    finishAffinity()
                    return
                }

                val user = AllServices.readUser(session.userId)
                if (user == null) {
                    // A session whose user is still missing after sync shows a user-specific error
                    // instead of routing, leaving retry or sign-in to the user.
                    message.setText(R.string.user_sync_error)
                    progress.visibility = View.GONE
                    error.visibility = View.VISIBLE
                    return
                }

                val listedWalls = AllServices.readListedWalls(session.userId)
                if (AllServices.displayGyms(this) || listedWalls.size > 0) {
                    startActivity(Intent(this, Home2Activity::class.java))
                } else {
                    startActivity(WallWizardOnboardingActivity.newStartIntent(this))
                }
                finishAffinity()
            }
            else -> {
                message.setText(R.string.unexpected_state)
                progress.visibility = View.GONE
                error.visibility = View.VISIBLE
                Log.d("<AuroraBoard>", "<SyncActivity><updateState> END")
            }
        }
    }
}

/*
 * Shows a confirm screen for delisting one bid: a button click asks the view model to delist, and
 * the activity redraws itself every time the view model's state changes. While the state is
 * SAVING, a spinner replaces the button. FAILED shows an alert and resets the state to INITIAL.
 * SAVED returns RESULT_OK with the bid UUID and closes the screen. The UUID comes only from the
 * launching intent, which startIntent builds and bidUUID reads back.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.R

private const val EXTRA_BID_UUID = "com.galvira.decoyboard.bidUUID"

class DelistBidActivity : AppCompatActivity() {

    /**
     * Built on first access in onCreate. The provider keeps one view model per activity across
     * configuration changes, so the factory and the intent's UUID are used only the first time,
     * and a missing extra throws at that point.
     */
    private val viewModel: DelistBidViewModel by lazy {
        val factory = DelistBidViewModel.Factory(bidUUID(intent))
        ViewModelProvider(this, factory).get(DelistBidViewModel::class.java)
    }

    private lateinit var submitButton: Button
    private lateinit var spinner: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delist_bid)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        submitButton = findViewById(R.id.submit_button)
        submitButton.setOnClickListener { onDeleteClicked() }
        spinner = findViewById(R.id.spinner)

        // Observing delivers the current state at once, so after a rotation the button or spinner
        // matches a delist still in progress.
        viewModel.state.observe(this) { update() }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onCancelClicked()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun onCancelClicked() {
        finish()
    }

    private fun onDeleteClicked() {
        viewModel.delist()
    }

    private fun update() {
        // SAVED returns early, so no view is changed on an activity that is already finishing.
        if (viewModel.state.value == DelistBidViewModel.State.SAVED) {
            setResult(Activity.RESULT_OK, resultIntent(viewModel.bidUUID))
            finish()
            return
        }

        if (viewModel.state.value == DelistBidViewModel.State.SAVING) {
            submitButton.visibility = View.GONE
            spinner.visibility = View.VISIBLE
        } else {
            spinner.visibility = View.GONE
            submitButton.visibility = View.VISIBLE
        }

        if (viewModel.state.value == DelistBidViewModel.State.FAILED) {
            val dialog: AlertDialog = AlertDialog.Builder(this).create()
            dialog.setTitle("Alert")
            dialog.setMessage("Could not save data.")

            dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                "OK"
            ) { dialog, which -> }
            dialog.show()

            // Going back to INITIAL fires this observer again, which brings the button back, and
            // stops the alert from showing again when the state is redelivered after a rotation.
            viewModel.clearFailed()
        }
    }

    companion object {
        fun startIntent(bidUUID: String) : Intent {
            val intent = Intent()
            intent.setClassName("com.galvira.decoyboard", DelistBidActivity::class.java.canonicalName!!)
            intent.putExtra(EXTRA_BID_UUID, bidUUID)
            return intent
        }

        fun bidUUID(intent: Intent) : String {
            // putExtra stores the String as a Serializable, so it can be read back this way; a
            // value of any other type under the key is treated as missing.
            return intent.getSerializableExtra(EXTRA_BID_UUID) as? String
                ?: throw NullPointerException("<DelistBidActivity> No bid UUID in intent extras.")
        }

        private fun resultIntent(bidUUID: String?) : Intent {
            // Uses the same key as the launch intent, so the caller can read the result with
            // bidUUID(data).
            val intent = Intent()
            intent.putExtra(EXTRA_BID_UUID, bidUUID)
            return intent
        }
    }
}

/*
 * Base screen for confirming one change to a climb: a subclass supplies the title, the message and
 * the server call, and this class runs the flow. onCreate fills the layout from the intent's climb
 * type and shows the message field only when asksForMessage is true. A submit tap swaps the button
 * for the spinner and runs perform on a new thread, then posts the outcome to the main thread,
 * where success returns the uuid and failure restores the button.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.ClimbType

/**
 * A screen that asks to confirm one change of a climb (publish, delist, report with a message),
 * makes it on the server and returns RESULT_OK with the climb's uuid in "climbUUID"; on failure an
 * alert shows.
 */
abstract class ConfirmClimbActivity : AppCompatActivity() {

    companion object {
        internal const val EXTRA_CLIMB_UUID = "com.galvira.decoyboard.climbUUID"
        internal const val EXTRA_CLIMB_TYPE = "com.galvira.decoyboard.climbType"

        /**
         * Subclasses pass their own class, so each gets an explicit intent for itself carrying the
         * same two extras.
         */
        internal fun startIntent(activityClass: Class<out ConfirmClimbActivity>, climbUUID: String, type: ClimbType): Intent {
            val intent = Intent()
            intent.setClassName("com.galvira.decoyboard", activityClass.canonicalName!!)
            intent.putExtra(EXTRA_CLIMB_UUID, climbUUID)
            intent.putExtra(EXTRA_CLIMB_TYPE, type)
            return intent
        }
    }

    protected abstract fun titleRes(type: ClimbType): Int
    protected abstract val messageRes: Int
    /**
     * When false the message field is hidden, but perform still receives the field's trimmed text.
     */
    protected open val asksForMessage = false

    /**
     * Makes the change; runs on a worker thread. True when the server took it.
     */
    protected abstract fun perform(climbUUID: String, message: String): Boolean

    /**
     * Read lazily on first use, which can be on the worker thread in onSubmitClicked; Kotlin's
     * default lazy is synchronized, so every thread sees one value.
     */
    private val climbUUID by lazy {
        intent.getSerializableExtra(EXTRA_CLIMB_UUID) as? String
            ?: throw NullPointerException("<ConfirmClimbActivity> No climb UUID in intent extras.")
    }

    private lateinit var messageInput: EditText
    private lateinit var submitButton: Button
    private lateinit var spinner: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_climb_confirm)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Falls back to Boulder when the type extra is missing or of another type, so titleRes
        // always gets a value.
        setTitle(titleRes(intent.getSerializableExtra(EXTRA_CLIMB_TYPE) as? ClimbType ?: ClimbType.Boulder))
        findViewById<TextView>(R.id.message).setText(messageRes)
        messageInput = findViewById(R.id.message_input)
        messageInput.visibility = if (asksForMessage) View.VISIBLE else View.GONE
        spinner = findViewById(R.id.spinner)
        submitButton = findViewById(R.id.submit_button)
        submitButton.setOnClickListener { onSubmitClicked() }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun onSubmitClicked() {
        Log.d("<AuroraBoard>", "<ConfirmClimbActivity><onSubmitClicked> BEGIN")
        // Hiding the button before the thread starts keeps a second tap from starting another
        // request.
        submitButton.visibility = View.GONE
        spinner.visibility = View.VISIBLE
        // The text is read here on the main thread, before the worker starts, because views must
        // not be touched from it.
        val message = messageInput.text.toString().trim()
        Thread {
            val succeeded = perform(climbUUID, message)
            // perform blocks the worker; the result is posted to the main looper because
            // onPerformed changes views.
            Handler(Looper.getMainLooper()).post { onPerformed(succeeded) }
        }.start()
    }

    private fun onPerformed(succeeded: Boolean) {
        Log.d("<AuroraBoard>", "<ConfirmClimbActivity><onPerformed> succeeded = $succeeded")
        if (succeeded) {
            // The result key is the plain "climbUUID", not EXTRA_CLIMB_UUID, so callers must read
            // it under that name.
            setResult(Activity.RESULT_OK, Intent().putExtra("climbUUID", climbUUID))
            finish()
            return
        }
        // The button comes back on failure, so the user can retry after dismissing the alert.
        spinner.visibility = View.GONE
        submitButton.visibility = View.VISIBLE
        val dialog = AlertDialog.Builder(this).create()
        dialog.setTitle(getString(R.string.Alert))
        dialog.setMessage("Could not save data.")
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK") { d, _ -> d.dismiss() }
        dialog.show()
    }
}

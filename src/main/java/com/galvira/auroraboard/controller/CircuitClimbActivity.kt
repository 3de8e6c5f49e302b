/*
 * Shows one colored check box for each of the session user's circuits, checked where the climb
 * already belongs. Save sends the checked circuit uuids to AllServices.saveClimbCircuits on a
 * worker thread, with this activity as the callbacks. While saving, the Save item is hidden and a
 * spinner shows. On success the activity returns RESULT_OK with the climb uuid. On failure it
 * restores the Save item and shows an alert, so the user can retry.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.mapCircuitColorToDisplayColor
import com.galvira.auroraboard.remote.SaveClimbCircuitsCallbacks
import com.galvira.auroraboard.service.AllServices

/**
 * Puts a climb into the session user's circuits or takes it out of them: one check box per circuit,
 * checked where the climb is in it. Returns RESULT_OK with the climb's uuid in "climbUUID".
 */
class CircuitClimbActivity : AppCompatActivity(), SaveClimbCircuitsCallbacks {

    companion object {
        private const val EXTRA_CLIMB_UUID = "com.galvira.decoyboard.climbUUID"
        private const val MENU_SAVE = 1

        fun startIntent(climbUUID: String): Intent {
            val intent = Intent()
            // The intent names its target by package and class name rather than by a Context.
            intent.setClassName("com.galvira.decoyboard", CircuitClimbActivity::class.java.canonicalName!!)
            intent.putExtra(EXTRA_CLIMB_UUID, climbUUID)
            return intent
        }

        /**
         * Throws when the extra is missing or is not a String, so the activity cannot run without
         * a climb.
         */
        private fun climbUUID(intent: Intent): String =
            intent.getSerializableExtra(EXTRA_CLIMB_UUID) as? String
                ?: throw NullPointerException("<CircuitClimbActivity> No climb UUID in intent extras.")
    }

    /**
     * Lazy because the intent is only available once the activity exists.
     */
    private val climbUUID by lazy { climbUUID(intent) }
    /**
     * Keyed by circuit uuid, in the order readCircuitDetails returned, so save can map checked
     * boxes back to circuits.
     */
    private val checkBoxes = LinkedHashMap<String, CheckBox>()
    /**
     * While true, onCreateOptionsMenu leaves out Save, which prevents a second save during the
     * first one.
     */
    private var saving = false

    private lateinit var spinner: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_circuit_climb)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        spinner = findViewById(R.id.spinner)

        // Without an argument this reads every circuit to list; with the climb uuid it reads only
        // those containing the climb, used for the initial checks.
        val circuits = AllServices.readCircuitDetails()
        val climbCircuitUUIDs = AllServices.readCircuitDetails(climbUUID).map { it.uuid }.toSet()
        val list = findViewById<LinearLayout>(R.id.circuit_list)
        circuits.forEach { circuit ->
            val checkBox = CheckBox(this)
            checkBox.text = circuit.name
            // The display color is prefixed with "#" for parseColor, which throws on text it
            // cannot parse.
            checkBox.buttonTintList = ColorStateList.valueOf(Color.parseColor("#" + mapCircuitColorToDisplayColor(circuit.color)))
            checkBox.isChecked = circuit.uuid in climbCircuitUUIDs
            list.addView(checkBox)
            checkBoxes[circuit.uuid] = checkBox
        }
        // With no circuits, only the empty message is visible.
        findViewById<View>(R.id.empty_message).visibility = if (circuits.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        if (!saving) {
            menu.add(0, MENU_SAVE, 0, R.string.Save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        // Returning true keeps the menu shown even when it has no items.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            MENU_SAVE -> {
                save()
                true
            }
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun save() {
        Log.d("<AuroraBoard>", "<CircuitClimbActivity><save> BEGIN")
        // Only the checked circuits' uuids are sent, and unchecked ones are simply absent.
        val circuitUUIDs = checkBoxes.filter { it.value.isChecked }.keys.toSet()
        // Set before the thread starts, so Save is gone before any callback can arrive.
        setSaving(true)
        // The callbacks may run on this worker thread, which is why both of them post to the main
        // looper.
        Thread { AllServices.saveClimbCircuits(climbUUID, circuitUUIDs, this) }.start()
    }

    private fun setSaving(saving: Boolean) {
        this.saving = saving
        spinner.visibility = if (saving) View.VISIBLE else View.GONE
        // Rebuilds the menu so the saving flag takes effect.
        invalidateOptionsMenu()
    }

    override fun onSaveClimbCircuitsSuccess() {
        Handler(Looper.getMainLooper()).post {
            setResult(Activity.RESULT_OK, Intent().putExtra("climbUUID", climbUUID))
            finish()
        }
    }

    override fun onSaveClimbCircuitsFailure() {
        Handler(Looper.getMainLooper()).post {
            // Clearing the flag brings Save back for another attempt.
            setSaving(false)
            val dialog = AlertDialog.Builder(this).create()
            dialog.setTitle(getString(R.string.Alert))
            dialog.setMessage("Could not save data.")
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK") { d, _ -> d.dismiss() }
            dialog.show()
        }
    }
}

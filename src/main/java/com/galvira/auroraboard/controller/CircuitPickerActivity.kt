/*
 * Lists the user's circuits, each with a switch that starts on when its uuid was passed in the
 * selection extra. Toggling a switch adds the uuid to the selected set or removes it. Leaving by
 * Up or Back always sets RESULT_OK with the current set as an ArrayList under the same extra, so
 * callers read both input and result with selectedUUIDs.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import com.galvira.auroraboard.R
import com.galvira.auroraboard.service.AllServices

/**
 * One switch per circuit of the user, on for the selected ones. Up or back end with RESULT_OK and
 * the selection (selectedUUIDs).
 */
class CircuitPickerActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_TITLE_RES = "com.galvira.decoyboard.titleRes"
        private const val EXTRA_SELECTED_UUIDS = "com.galvira.decoyboard.selectedUUIDs"

        /**
         * The set is copied into an ArrayList to store it as an extra, and the same key carries
         * the result back.
         */
        fun startIntent(titleRes: Int, selected: Set<String>): Intent {
            return Intent().setClassName("com.galvira.decoyboard", CircuitPickerActivity::class.java.canonicalName!!)
                .putExtra(EXTRA_TITLE_RES, titleRes)
                .putExtra(EXTRA_SELECTED_UUIDS, ArrayList(selected))
        }

        /**
         * Gives an empty list when the extra is absent, for example on a fresh intent.
         */
        fun selectedUUIDs(data: Intent): Collection<String> {
            return data.getStringArrayListExtra(EXTRA_SELECTED_UUIDS) ?: listOf()
        }
    }

    /**
     * Keeps insertion order and ignores duplicates, so toggling a switch on twice leaves one
     * entry.
     */
    private val selected = linkedSetOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_picker)
        setTitle(intent.getIntExtra(EXTRA_TITLE_RES, 0))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Seeds the set from the caller's selection before the switches are built.
        selected.addAll(selectedUUIDs(intent))

        val list = findViewById<ViewGroup>(R.id.list)
        for (circuit in AllServices.readCircuitDetails()) {
            val row = layoutInflater.inflate(R.layout.list_item_slider, list, false)
            row.findViewById<TextView>(R.id.label).text = circuit.name
            val slider = row.findViewById<SwitchCompat>(R.id.slider)
            // Each switch starts from the seeded set.
            slider.isChecked = circuit.uuid in selected
            slider.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) selected.add(circuit.uuid) else selected.remove(circuit.uuid)
            }
            list.addView(row)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        // Up goes through onBackPressed so it sets the same result as Back.
        android.R.id.home -> { onBackPressed(); true }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // Set before super, which finishes the activity. The result is OK even when nothing
        // changed.
        setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_SELECTED_UUIDS, ArrayList(selected)))
        super.onBackPressed()
    }
}

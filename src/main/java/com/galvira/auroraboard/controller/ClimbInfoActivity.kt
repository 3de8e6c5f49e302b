/*
 * Shows a climb's name, setter and description from local data, then fetches its ascent statistics
 * at one angle on a worker thread. The statistics are rendered as a text bar chart and posted back
 * to the main thread. A failed fetch shows a failure text; a result with no bars shows a message
 * naming the angle.
 */
package com.galvira.auroraboard.controller

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MenuItem
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.ClimbInfo
import com.galvira.auroraboard.service.AllServices

/**
 * A climb's name, setter and description, and how many ascents the central server counts at each
 * difficulty at the given angle.
 */
class ClimbInfoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setContentView(R.layout.activity_climb_info)

        // Without a climb uuid the activity returns early, leaving the fields as the layout has
        // them.
        val climbUUID = intent.getStringExtra(EXTRA_CLIMB_UUID) ?: return
        // A missing angle is treated as 0.
        val angle = intent.getIntExtra(EXTRA_ANGLE, 0)
        val climb = AllServices.readClimb(climbUUID)
        // When the climb is not found, all three fields are left blank.
        findViewById<TextView>(R.id.climb_name).text = climb?.name ?: ""
        findViewById<TextView>(R.id.setter).text = climb?.let { getString(R.string.set_by, it.setterUsername) } ?: ""
        findViewById<TextView>(R.id.description).text = climb?.description ?: ""

        val bars = findViewById<TextView>(R.id.difficulty_bars)
        // Read on the main thread, so the worker only needs this flag to pick route or boulder
        // grade names.
        val isRoute = climb?.isRoute == true
        Thread {
            val info: ClimbInfo? = try {
                AllServices.readClimbInfo(climbUUID, angle)
            } catch (e: Exception) {
                Log.d("<AuroraBoard>", "<ClimbInfoActivity><onCreate> Could not read the climb info: $e")
                null
            }
            val text = if (info == null) {
                getString(R.string.climb_info_failed)
            } else if (info.difficultyBars.isEmpty()) {
                getString(R.string.no_ascents_at_angle, angle)
            } else {
                // One line per bar, consisting of the grade name padded to 8 characters, one "#"
                // per ascent, then the count. For example, "6A" with count 3 gives "6A" plus six
                // spaces, then " ### 3".
                info.difficultyBars.joinToString("\n") { bar ->
                    val grade = AllServices.readDifficultyGrade(bar.difficulty)
                    // A difficulty with no known grade is shown as its number.
                    val name = grade?.let { if (isRoute) it.routeName else it.boulderName } ?: "${bar.difficulty}"
                    "${name.padEnd(8)} ${"#".repeat(bar.count)} ${bar.count}"
                }
            }
            // Only the main thread may set the text.
            Handler(Looper.getMainLooper()).post { bars.text = text }
        }.start()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * The angle is passed through to the statistics request and to the no-ascents message.
         */
        fun startIntent(climbUUID: String, angle: Int): Intent {
            val intent = Intent()
            intent.setClassName("com.galvira.decoyboard", ClimbInfoActivity::class.java.canonicalName!!)
            intent.putExtra(EXTRA_CLIMB_UUID, climbUUID)
            intent.putExtra(EXTRA_ANGLE, angle)
            return intent
        }
    }
}

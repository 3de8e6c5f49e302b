/*
 * Lists the angles available for a climb as tappable rows. Tapping one finishes with RESULT_OK and
 * the angle as text in "value". The angles are looked up lazily when the adapter first needs them:
 * climb uuid, then climb, then its layout, then the angles of the layout's product. The title
 * depends on whether the wall is adjustable.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galvira.auroraboard.R
import com.galvira.auroraboard.service.AllServices

/**
 * Picks the angle to show a climb at, among the angles of its layout's product. The result
 * carries the angle as decimal text in the extra "value".
 */
class ClimbAngleActivity : AppCompatActivity() {

    /**
     * Any missing link gives an empty list, so the screen shows no rows: no uuid extra, no climb,
     * or no layout.
     */
    private val angles: List<Int> by lazy {
        val climbUUID = intent.getStringExtra(EXTRA_CLIMB_UUID)
        val climb = climbUUID?.let { AllServices.readClimb(it) }
        val layout = climb?.let { AllServices.readLayout(it.layoutId) }
        layout?.let { AllServices.readAngles(it.productId) } ?: emptyList()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The default is true, so an intent without the extra is titled as adjustable.
        if (!intent.getBooleanExtra(EXTRA_IS_ADJUSTABLE, true)) {
            setTitle(R.string.fixed_angle)
        } else {
            setTitle(R.string.Angle)
        }
        setContentView(R.layout.recycler_view)
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = Adapter()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun onAngleClicked(angle: Int) {
        // Decimal text, so an angle of 40 is returned as "40".
        setResult(Activity.RESULT_OK, Intent().putExtra("value", angle.toString()))
        finish()
    }

    private inner class Holder(view: View) : RecyclerView.ViewHolder(view)

    private inner class Adapter : RecyclerView.Adapter<Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            return Holder(LayoutInflater.from(parent.context).inflate(R.layout.list_item, parent, false))
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val angle = angles[position]
            // Shown with a degree sign, so 40 reads "40°".
            holder.itemView.findViewById<TextView>(R.id.label).text = "$angle°"
            holder.itemView.setOnClickListener { onAngleClicked(angle) }
        }

        /**
         * Touching angles here triggers the lazy lookup.
         */
        override fun getItemCount() = angles.size
    }

    companion object {
        private const val EXTRA_IS_ADJUSTABLE = "com.galvira.decoyboard.isAdjustable"

        /**
         * The is-adjustable flag only chooses the title; the angle list is the same either way.
         */
        fun startIntent(climbUUID: String, isAdjustable: Boolean): Intent {
            val intent = Intent()
            intent.setClassName("com.galvira.decoyboard", ClimbAngleActivity::class.java.canonicalName!!)
            intent.putExtra(EXTRA_CLIMB_UUID, climbUUID)
            intent.putExtra(EXTRA_IS_ADJUSTABLE, isAdjustable)
            return intent
        }
    }
}

/*
 * Lists walls from ReconfigureWallViewModel, built for the climb UUID in the launching intent, and
 * returns RESULT_OK once one is tapped. onCreate observes the view model's state, starts its load
 * and builds the layout in code; each LOADED state refreshes the adapter, whose rows read the view
 * model's walls directly. A tapped row passes its wall to cacheRecentlyUsedWall before finishing,
 * while the Up button finishes without setting a result.
 */
package com.galvira.auroraboard.controller

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.view.CircuitPickerView
import com.galvira.auroraboard.view.pixelsFromDeviceIndependentPixels

class ReconfigureWallActivity: AppCompatActivity() {

    /**
     * Lazy because the intent is not available while the activity is constructed; a missing or
     * non-String climb UUID throws on first access.
     */
    private val viewModel: ReconfigureWallViewModel by lazy {
        val climbUUID = climbUUID(this.intent)
        ViewModelProvider(this, ReconfigureWallViewModel.Factory(climbUUID)).get(ReconfigureWallViewModel::class.java)
    }
    private val adapter = Adapter()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only LOADED refreshes the list; other states leave the rows as they are.
        this.viewModel.state.observe(this, Observer { state ->
            if (state == ReconfigureWallViewModel.State.LOADED) {
                this.adapter.notifyDataSetChanged()
            }
        })

        this.viewModel.load()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val context = this
        val root = CoordinatorLayout(context)
            root.setLayoutParams(ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    val recycler = CircuitPickerView(context)
            recycler.setLayoutParams(CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT))
            // Adds 84 dp of bottom padding, converted to pixels for this device, keeping the other
            // three sides.
            recycler.setPadding(recycler.getPaddingLeft(), recycler.getPaddingTop(), recycler.getPaddingRight(), pixelsFromDeviceIndependentPixels(context, 84.0f).toInt())
        recycler.setLayoutManager(LinearLayoutManager(context))
        recycler.setAdapter(this.adapter)
        root.addView(recycler)
        setContentView(root)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onCancelClicked()
        }
        // The superclass still runs for every item, including home after finish has been
        // requested.
        return super.onOptionsItemSelected(item)
    }

    private fun onCancelClicked() {
        finish()
    }

    private fun onWallClicked(wall: Wall) {
        Log.d("<AuroraBoard>", "<setting><ReconfigureWallActivity><onClimbSaved> BEGIN")
        this.viewModel.cacheRecentlyUsedWall(wall)
        // The result intent has no extras; RESULT_OK alone tells the caller a wall was picked.
        setResult(AppCompatActivity.RESULT_OK, resultIntent())
        finish()
        Log.d("<AuroraBoard>", "<setting><ReconfigureWallActivity><onClimbSaved> END")
    }



    private inner class ViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        init {
            itemView.setOnClickListener(this)
        }

        /**
         * Stores the wall for clicks, then fills label and description from its product size; an
         * unknown product size falls back to the placeholder row.
         */
        fun setItem(wall: Wall) {
            this.wall = wall
            val productSize = AllServices.readProductSize(wall.productSizeId)
            if (productSize == null) {
                clearItem()
                return
            }

            val label = itemView.findViewById<TextView>(R.id.label)
            label.text = productSize.name
            val description = itemView.findViewById<TextView>(R.id.description)
            description.text = productSize.description
            val checkmark = itemView.findViewById<ImageView>(R.id.checkmark)
            // The checkmark is hidden in every row, so no wall appears selected.
            checkmark.visibility = View.GONE
        }

        fun clearItem() {
            husk()
        }

        override fun onClick(view: View) {
            val wall = this.wall
            if (wall != null) {
                this@ReconfigureWallActivity.onWallClicked(wall)
            }
        }

        private var wall: Wall? = null

        /**
         * Clearing wall makes onClick ignore this row, and resetting each view keeps text from a
         * recycled row from showing.
         */
        private fun husk() {
            this.wall = null
            val label = itemView.findViewById<TextView>(R.id.label)
            label.text = "[unknown]"
            val description = itemView.findViewById<TextView>(R.id.description)
            description.text = ""
            val checkmark = itemView.findViewById<ImageView>(R.id.checkmark)
            checkmark.visibility = View.GONE
        }
    }

    private inner class Adapter: RecyclerView.Adapter<ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = layoutInflater.inflate(R.layout.list_item_description_checkmark, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
            val walls = this@ReconfigureWallActivity.viewModel.walls

            // Out-of-range positions get the placeholder row instead of throwing.
            if (position < 0 || position >= walls.size) {
                viewHolder.clearItem()
                return
            }
            // Populate
            viewHolder.setItem(walls[position])
        }

        /**
         * Read live from the view model, so notifyDataSetChanged after LOADED picks up the loaded
         * walls.
         */
        override fun getItemCount() = this@ReconfigureWallActivity.viewModel.walls.size
    }

    companion object {

        /**
         * Builds an explicit intent naming a package and this class's canonical name, carrying the
         * climb UUID that climbUUID reads back.
         */
        fun startIntent(climbUUID: String): Intent {
            val intent = Intent()
            intent.setClassName("com.galvira.decoyboard", ReconfigureWallActivity::class.java.canonicalName.toString())
            intent.putExtra(EXTRA_CLIMB_UUID, climbUUID)

            return intent
        }


        private fun resultIntent(): Intent {
            return Intent()
        }

        private fun climbUUID(intent: Intent): String {
            // A String is Serializable, so it comes back through getSerializableExtra; a missing
            // or differently typed extra raises NullPointerException.
            return (intent.getSerializableExtra(EXTRA_CLIMB_UUID) as? String) ?: throw NullPointerException("<ReconfigureWallActivity> No climb UUID in intent extras.")
        }
    }
}

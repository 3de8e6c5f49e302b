/*
 * Shows the walls as a list driven by WallsViewModel, and routes taps to opening, creating,
 * editing or deleting a wall. The fragment observes the model's state LiveData, and on each change
 * update() picks which of the spinner, list and empty message is visible and refreshes the
 * adapter. The adapter and its view holders read viewModel.wallSummaries directly, so the list
 * shows whatever the model holds when notifyDataSetChanged runs. onResume asks the model to load.
 * A successful return from the wall wizard forces a reload instead, since load does nothing once
 * the state has left INITIAL.
 */
package com.galvira.auroraboard.controller

import android.app.Activity.RESULT_OK
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.service.ViewModelCache
import com.galvira.auroraboard.viewmodel.WallClimbsViewModel
import com.google.android.material.floatingactionbutton.FloatingActionButton

class WallsFragment : Fragment() {
    /**
     * Created on first access. ViewModelProvider scoped to this fragment hands back the same
     * WallsViewModel across configuration changes, so the loaded summaries and state survive them.
     */
    private val viewModel: WallsViewModel by lazy {
        ViewModelProvider(this, WallsViewModel.Factory())
            .get(WallsViewModel::class.java)
    }
    /**
     * There is one adapter per fragment instance, and each new RecyclerView built in onCreateView
     * is attached to this same object.
     */
    private val adapter = Adapter()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        Log.d("<AuroraBoard>", "<WallsFragment><onCreateView> BEGIN")

        // Registered against viewLifecycleOwner, so the observer is dropped when the view is
        // destroyed. LiveData delivers only while that owner is started, which is after the view
        // fields below are set.
        viewModel.state.observe(viewLifecycleOwner, Observer { state ->
            onStateChanged(state)
        })

        val view = inflater.inflate(R.layout.fragment_walls, container, false)

        val toolbar: Toolbar = view.findViewById(R.id.toolbar)
        // showToolbar is read only here, so it must be set before the view is created, as
        // WallsItem does. When it is false the toolbar is hidden and no action bar is installed.
        if (showToolbar) {
            val activity = activity as? AppCompatActivity
            activity?.setSupportActionBar(toolbar)
        } else {
            toolbar.visibility = View.GONE
        }

        val recyclerView: RecyclerView = view.findViewById(R.id.recycler_view)
        recyclerView.apply {
            layoutManager = LinearLayoutManager(this@WallsFragment.context)
            adapter = this@WallsFragment.adapter
        }
        // Kept in a field so update() can toggle its visibility outside this method.
        this.recyclerView = recyclerView

        val fab: FloatingActionButton = view.findViewById(R.id.fab)
        fab.setOnClickListener {
            onCreateClicked()
        }

        spinner = view.findViewById(R.id.spinner)
        emptyMessage = view.findViewById(R.id.empty_message)

        // Applies the current state at once, without waiting for an observer callback.
        update()

        Log.d("<AuroraBoard>", "<WallsFragment><onCreateView> END")
        return view
    }

    /**
     * Sets visibility from viewModel.state.value in two passes: the spinner shows only in LOADING,
     * and the list or the empty message shows only in LOADED. For example, LOADED with zero
     * summaries hides the list and shows the empty message, while INITIAL hides all three. The ?.
     * calls skip any view field that is still null.
     */
    private fun update() {
        Log.d("<AuroraBoard>", "<WallsFragment><update> BEGIN")

        when (viewModel.state.value) {
            WallsViewModel.State.LOADING -> {
                spinner?.visibility = View.VISIBLE
            }
            else -> {
                spinner?.visibility = View.GONE
            }
        }
        when (viewModel.state.value) {
            WallsViewModel.State.LOADED -> {
                if (viewModel.wallSummaries.isEmpty()) {
                    recyclerView?.visibility = View.GONE
                    emptyMessage?.visibility = View.VISIBLE
                } else {
                    emptyMessage?.visibility = View.GONE
                    recyclerView?.visibility = View.VISIBLE
                }
                // Rebinds every row from wallSummaries. This happens only in LOADED, so rows are
                // not refreshed while a load is running.
                adapter.notifyDataSetChanged()
            }
            else -> {
                recyclerView?.visibility = View.GONE
                emptyMessage?.visibility = View.GONE
            }
        }

        Log.d("<AuroraBoard>", "<WallsFragment><update> END")
    }

    /**
     * The delivered state is ignored, because update() reads the current value from the model
     * itself.
     */
    private fun onStateChanged(state: WallsViewModel.State) {
        Log.d("<AuroraBoard>", "<WallsFragment><onStateChanged> BEGIN")
        update()
        Log.d("<AuroraBoard>", "<WallsFragment><onStateChanged> END")
    }

    override fun onResume() {
        Log.d("<AuroraBoard>", "<WallsFragment><onResume> BEGIN")
        super.onResume()

        Log.d("<AuroraBoard>", "<WallsFragment><onResume> Will call for model " +
                "to load.")
        val context = requireContext()
        // load is called on every resume, but it only acts while the state is INITIAL, so the
        // summaries are read once per model. Later refreshes go through reload.
        viewModel.load(AllServices.displayBids(context))
        ViewModelCache.clearCaches()

        Log.d("<AuroraBoard>", "<WallsFragment><onResume> END")
    }

    /**
     * Opens the climbs screen for a wall. The wall is recorded through AllServices, a
     * WallClimbsViewModel is stored in ViewModelCache, and only the returned key travels in the
     * navigation arguments.
     */
    private fun onWallSummaryClicked(wallSummary: WallSummary) {
        val wall = wallSummary.wall
        AllServices.cacheRecentlyUsedWall(wall)
        val model = WallClimbsViewModel(wall)
        val key = ViewModelCache.cacheViewModel(model)
        val args = WallClimbsMasterFragmentArgs(key)
        val id = R.id.wall_climbs_action
        findNavController().navigate(id, args.toBundle())
    }

    private fun onCreateClicked() {
        // A null id starts the wizard for a new wall, and the result comes back to
        // onActivityResult under REQUEST_CREATE_WALL.
        val intent = WallWizardActivity.startIntent(null)
        val requestCode = REQUEST_CREATE_WALL
        startActivityForResult(intent, requestCode)
    }

    private fun onEditClicked(wallSummary: WallSummary) {
        // Passes the wall's uuid so the wizard opens that wall, and the result comes back under
        // REQUEST_EDIT_WALL.
        val intent = WallWizardActivity.startIntent(wallSummary.uuid)
        startActivityForResult(intent, REQUEST_EDIT_WALL)
    }

    private fun onDeleteClicked(wallSummary: WallSummary) {
        // The model removes the wall off the main thread, and the list refreshes when it posts
        // LOADED.
        viewModel.delete(wallSummary)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or failed wizard runs, and OK results that carry no data Intent, leave the
        // list as it is.
        if (resultCode != RESULT_OK) {
            return
        }
        data ?: return
        if ((requestCode == REQUEST_CREATE_WALL) || (requestCode == REQUEST_EDIT_WALL)) {
            Log.d("<AuroraBoard>", "<WallsFragment><onActivityResult> Will reload data.")
            val context = requireContext()
            // Uses reload rather than load, because load is a no-op once the state has left
            // INITIAL. reload itself bails out if a load is already running.
            viewModel.reload(AllServices.displayBids(context))
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    //== View Holder =========================================================================

    private inner class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        /**
         * Null until setWall runs and again after clearWall. The click and menu actions do nothing
         * while it is null.
         */
        private var wallSummary: WallSummary? = null
        private val more: View

        init {
            itemView.setOnClickListener { onClicked() }
            // The row's menu view, which also serves as the popup's anchor in onMoreClicked.
            more = itemView.findViewById(R.id.menu)
            more.setOnClickListener { onMoreClicked() }
        }

        fun setWall(wallSummary: WallSummary) {
            this.wallSummary = wallSummary
            // Set text labels.
            itemView.findViewById<TextView>(R.id.title).text = wallSummary.name
            val layoutName = wallSummary.layoutName
            if (layoutName != null) {
                // A null layout name gives an empty subtitle rather than a bare label.
                itemView.findViewById<TextView>(R.id.subtitle).text =
                    "Layout: $layoutName"
            } else {
                itemView.findViewById<TextView>(R.id.subtitle).text = ""
            }
            itemView.findViewById<TextView>(R.id.count).text = "${wallSummary.count}"
        }

        /**
         * Used by onBindViewHolder for positions outside the current summary list.
         */
        fun clearWall() {
            wallSummary = null
            itemView.findViewById<TextView>(R.id.title).text = ""
            itemView.findViewById<TextView>(R.id.subtitle).text = ""
        }

        fun onClicked() {
            val wallSummary = this.wallSummary
            if (wallSummary != null) {
                this@WallsFragment.onWallSummaryClicked(wallSummary)
            }
        }

        fun onMoreClicked() {
            // A new popup is built on each tap, anchored to the menu view, with Edit and Delete
            // entries identified by MENU_EDIT and MENU_DELETE.
            val popupMenu = PopupMenu(this.more.context, this.more)
            val menu = popupMenu.menu
            menu.add(Menu.NONE, MENU_EDIT, Menu.NONE, R.string.Edit)
            menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.Delete)
            popupMenu.setOnMenuItemClickListener { item -> onMenuItemClicked(item) }
            popupMenu.show()
        }

        /**
         * Returns true for the two known ids to mark the click as handled, and false for any other
         * id.
         */
        fun onMenuItemClicked(item: MenuItem): Boolean {
            val id = item.itemId
            when (id) {
                MENU_EDIT -> {
                    onEditClicked()
                    return true
                }
                MENU_DELETE -> {
                    onConfirmDeleteClicked()
                    return true
                }
            }
            return false
        }

        private fun onEditClicked() {
            val wallSummary = this.wallSummary
            if (wallSummary != null) {
                this@WallsFragment.onEditClicked(wallSummary)
            }
        }

        /**
         * Asks before deleting: Cancel only dismisses the dialog, and Delete calls
         * onDeleteClicked. Without a context, as when the fragment is not attached, no dialog is
         * shown and nothing is deleted.
         */
        private fun onConfirmDeleteClicked() {
            val context = this@WallsFragment.context
            context ?: return
            val builder = AlertDialog.Builder(context)
            val dialog = builder.create()
            dialog.setTitle(context.getString(R.string.confirm))
            dialog.setMessage(context.getString(R.string.confirm_delete_board_message))
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                context.getString(R.string.Cancel)) { dialogInterface, _ -> dialogInterface.dismiss() }
            dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                context.getString(R.string.Delete)) { _, _ -> onDeleteClicked() }
            dialog.show()
        }

        fun onDeleteClicked() {
            val wallSummary = this.wallSummary
            if (wallSummary != null) {
                this@WallsFragment.onDeleteClicked(wallSummary)
            }
        }
    }

    //== Recycler View Adapter ===============================================================

    private inner class Adapter: RecyclerView.Adapter<WallsFragment.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WallsFragment.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.list_item_wall_summary, parent, false)
            return ViewHolder(view)
        }

        /**
         * Reads the model's list at bind time. A position outside it clears the row instead of
         * throwing; for example, position 3 is cleared when the list holds 3 summaries.
         */
        override fun onBindViewHolder(viewHolder: WallsFragment.ViewHolder, position: Int) {
            val wallSummaries = this@WallsFragment.viewModel.wallSummaries
            if ((position >= 0) && (position < wallSummaries.size)) {
                val wallSummary = wallSummaries[position]
                viewHolder.setWall(wallSummary)
            } else {
                viewHolder.clearWall()
            }
        }

        override fun getItemCount(): Int {
            // Follows the size of the model's current list, which changes only when the model
            // replaces wallSummaries.
            return this@WallsFragment.viewModel.wallSummaries.size
        }

    }

    //== Properties ==========================================================================

    var showToolbar: Boolean = true

    /**
     * These views come from the latest onCreateView and are null until it runs.
     */
    private var recyclerView: RecyclerView? = null
    private var spinner: ProgressBar? = null
    private var emptyMessage: View? = null

    companion object {
        /**
         * Item ids for the row popup menu, matched in onMenuItemClicked.
         */
        private const val MENU_EDIT = 1
        private const val MENU_DELETE = 2
    }
}

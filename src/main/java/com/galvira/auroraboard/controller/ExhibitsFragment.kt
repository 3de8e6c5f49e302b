/*
 * Lists a wall's exhibits in a RecyclerView with exactly one footer row after them. The view
 * model, built for the wall passed in the arguments, owns the list, the state and fullyLoaded.
 * Every state change rebinds the whole list. The footer drives paging: binding it while LOADED
 * with more to fetch posts load(), and in FAILED a tap retries.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.Exhibit
import com.galvira.auroraboard.service.AllServices

/**
 * These are the view type ids returned by getItemViewType; the footer always takes the last
 * position.
 */
private const val HOLDER_FOOTER = 0
private const val HOLDER_EXHIBIT = 1

/**
 * The item id added in onCreateOptionsMenu and matched in onOptionsItemSelected.
 */
private const val MENU_REFRESH = 1

/**
 * The climbs recently shown on a wall's board, newest first; the next page loads when the list
 * reaches its footer, and Refresh starts again from the newest.
 */
class ExhibitsFragment : Fragment() {

    /**
     * Lazy, so requireArguments runs only on first use, in onCreate. The provider returns the
     * retained instance after recreation, so the factory's wall is used only when the view model
     * is first built.
     */
    private val viewModel: ExhibitsViewModel by lazy {
        val args = ExhibitsFragmentArgs.fromBundle(requireArguments())
        ViewModelProvider(this, ExhibitsViewModel.Factory(args.wall)).get(ExhibitsViewModel::class.java)
    }

    private val adapter = Adapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // The fragment itself is the owner rather than its view, because update touches only the
        // adapter, which exists without a view.
        viewModel.state.observe(this) { update() }
        // Only a fresh view model triggers a refresh; a retained one keeps its loaded list.
        if (viewModel.state.value == ExhibitsViewModel.State.INITIAL) {
            viewModel.refresh()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_exhibits, container, false)

        // Making the toolbar the action bar is what shows the Refresh item. The built-in title is
        // hidden in favour of the custom text views.
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        (activity as? AppCompatActivity)?.setSupportActionBar(toolbar)
        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayShowTitleEnabled(false)
        toolbar.findViewById<TextView>(R.id.title).setText(R.string.Recent_Exhibits)
        toolbar.findViewById<TextView>(R.id.username).text = viewModel.wall.name
        toolbar.findViewById<View>(R.id.verified).visibility = View.GONE

        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter
        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu.add(Menu.NONE, MENU_REFRESH, 0, R.string.Refresh)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == MENU_REFRESH) {
            viewModel.refresh()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * A full rebind also rebinds the footer, which may start the next page.
     */
    private fun update() {
        adapter.notifyDataSetChanged()
    }

    private inner class ExhibitViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val name = itemView.findViewById<TextView>(R.id.title)
        private val time = itemView.findViewById<TextView>(R.id.subtitle)

        fun bind(exhibit: Exhibit) {
            // Shows the UUID itself when no name is found for it.
            name.text = AllServices.readClimbName(exhibit.climbUUID) ?: exhibit.climbUUID
            time.text = exhibit.createdAt
        }
    }

    /**
     * Spinner while a page is on its way, the error while failed (a tap clears it and tries
     * again), a note when nothing was ever shown.
     */
    private inner class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val spinner = itemView.findViewById<View>(R.id.spinner)
        private val error = itemView.findViewById<TextView>(R.id.error)

        /**
         * The listener is set once per holder. A tap does nothing unless the state is FAILED, in
         * which case it clears the error and then loads again.
         */
        init {
            itemView.setOnClickListener {
                if (viewModel.state.value == ExhibitsViewModel.State.FAILED) {
                    viewModel.clearError()
                    viewModel.load()
                }
            }
        }

        fun bind() {
            val state = viewModel.state.value
            val busy = state == ExhibitsViewModel.State.LOADING || state == ExhibitsViewModel.State.REFRESHING
            spinner.visibility = if (busy) View.VISIBLE else View.GONE
            // Holders are reused, so the error view is hidden first and shown again only by a
            // matching branch.
            error.visibility = View.GONE
            if (state == ExhibitsViewModel.State.FAILED) {
                error.setText(R.string.Could_not_load)
                error.visibility = View.VISIBLE
            } else if (!busy && viewModel.fullyLoaded && viewModel.exhibits.isEmpty()) {
                error.setText(R.string.No_exhibits)
                error.visibility = View.VISIBLE
            } else if (state == ExhibitsViewModel.State.LOADED && !viewModel.fullyLoaded) {
                // The footer came into view: fetch the next page.
                itemView.post { viewModel.load() }
            }
        }
    }

    private inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * One extra row for the footer; an empty list still shows the footer alone.
         */
        override fun getItemCount() = viewModel.exhibits.size + 1

        /**
         * Example: with 3 exhibits, positions 0 to 2 are exhibits and position 3 is the footer.
         */
        override fun getItemViewType(position: Int) =
            if (position < viewModel.exhibits.size) HOLDER_EXHIBIT else HOLDER_FOOTER

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return if (viewType == HOLDER_EXHIBIT) {
                ExhibitViewHolder(inflater.inflate(R.layout.list_item_two_lines, parent, false))
            } else {
                FooterViewHolder(inflater.inflate(R.layout.list_item_exhibits_footer, parent, false))
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is ExhibitViewHolder -> holder.bind(viewModel.exhibits[position])
                is FooterViewHolder -> holder.bind()
            }
        }
    }
}

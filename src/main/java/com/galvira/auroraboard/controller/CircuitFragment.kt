/*
 * Shows one circuit: its name in the toolbar, its description, and its climbs in circuit order.
 * The circuit is read on a worker thread through AllServices.readCircuit, and the callbacks post
 * back to the main thread to fill the list, skipping the work if the view is gone. The owner sees
 * Edit and Delete in the menu and a move-up arrow on every row but the first. Moving a climb swaps
 * it locally at once and then saves the whole order. A failed save reloads the circuit, putting
 * the list back in its stored order.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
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
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.Circuit
import com.galvira.auroraboard.model.CircuitDetails
import com.galvira.auroraboard.remote.ReadCircuitCallbacks
import com.galvira.auroraboard.remote.SaveCircuitClimbsCallbacks
import com.galvira.auroraboard.service.AllServices
import java.util.Collections

/**
 * A circuit's climbs in circuit order (navigation destination, arguments CircuitFragmentArgs). The
 * owner can move a climb up, edit the circuit and delete it.
 */
class CircuitFragment : Fragment(), ReadCircuitCallbacks, SaveCircuitClimbsCallbacks {

    companion object {
        private const val MENU_EDIT = 1
        private const val MENU_DELETE = 2
        private const val REQUEST_EDIT_CIRCUIT = 1
        private const val REQUEST_DELIST_CIRCUIT = 2
    }

    /**
     * Lazy because arguments are only available once the fragment is attached.
     */
    private val args by lazy { CircuitFragmentArgs.fromBundle(requireArguments()) }
    /**
     * Null until the first read succeeds; until then the menu shows no owner items and menu
     * selections fall through to super.
     */
    private var circuit: Circuit? = null
    /**
     * The adapter's backing list, and the order that moveUp sends to the server.
     */
    private val climbUUIDs = ArrayList<String>()
    private val adapter = Adapter()

    private lateinit var toolbar: Toolbar
    private lateinit var descriptionView: TextView
    private lateinit var spinner: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this the fragment's onCreateOptionsMenu would not be called.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_circuit, container, false)
        toolbar = view.findViewById(R.id.toolbar)
        (activity as? AppCompatActivity)?.setSupportActionBar(toolbar)
        descriptionView = view.findViewById(R.id.description)
        spinner = view.findViewById(R.id.spinner)
        with(view.findViewById<RecyclerView>(R.id.list)) {
            layoutManager = LinearLayoutManager(context)
            adapter = this@CircuitFragment.adapter
        }
        // Runs on each view creation, so returning to this fragment reads the circuit again.
        load()
        return view
    }

    private fun load() {
        Log.d("<AuroraBoard>", "<CircuitFragment><load> BEGIN")
        spinner.visibility = View.VISIBLE
        // A circuit that is not the session user's own is read from the server.
        Thread { AllServices.readCircuit(args.circuitUUID, this) }.start()
    }

    override fun onReadCircuitSuccess(circuit: Circuit) {
        Handler(Looper.getMainLooper()).post { show(circuit) }
    }

    override fun onReadCircuitFailure() {
        Handler(Looper.getMainLooper()).post {
            // The view may already be destroyed by the time the post runs, and its views must not
            // be touched then.
            if (view == null) return@post
            spinner.visibility = View.GONE
            descriptionView.text = getString(R.string.unexpected_state)
        }
    }

    private fun show(circuit: Circuit) {
        // Same guard as on failure: a result arriving after the view is gone is dropped.
        if (view == null) return
        this.circuit = circuit
        spinner.visibility = View.GONE
        toolbar.title = circuit.name
        descriptionView.text = circuit.description
        climbUUIDs.clear()
        climbUUIDs.addAll(circuit.climbUUIDs)
        adapter.notifyDataSetChanged()
        // The owner menu depends on circuit, which has only just been set.
        activity?.invalidateOptionsMenu()
    }

    /**
     * False with no session, and before the circuit has been read.
     */
    private fun isOwn(): Boolean {
        val userId = AllServices.readSession()?.userId
        return userId != null && circuit?.userId == userId
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        if (isOwn()) {
            menu.add(0, MENU_EDIT, 0, R.string.Edit)
            menu.add(0, MENU_DELETE, 1, R.string.Delete)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val circuit = circuit
        return when {
            circuit != null && item.itemId == MENU_EDIT -> {
                val details = CircuitDetails(circuit.uuid, circuit.name, circuit.description, circuit.color, circuit.isPublic)
                startActivityForResult(EditCircuitActivity.startIntent(R.string.Edit_Circuit, details), REQUEST_EDIT_CIRCUIT)
                true
            }
            circuit != null && item.itemId == MENU_DELETE -> {
                startActivityForResult(DelistCircuitActivity.startIntent(circuit.uuid), REQUEST_DELIST_CIRCUIT)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) return
        // Reloads so the edited name, description and order are shown.
        if (requestCode == REQUEST_EDIT_CIRCUIT) load()
        // A deleted circuit has nothing left to show.
        if (requestCode == REQUEST_DELIST_CIRCUIT) findNavController().popBackStack()
    }

    private fun moveUp(position: Int) {
        // Row 0 has nothing above it, and a row no longer in the adapter reports -1; both are
        // ignored.
        if (position < 1 || position >= climbUUIDs.size) return
        // Example: moving position 2 swaps it with 1. The item moves from 2 to 1, then rows 1 and
        // 2 are rebound so their arrows and click targets match their new positions.
        Collections.swap(climbUUIDs, position, position - 1)
        adapter.notifyItemMoved(position, position - 1)
        adapter.notifyItemRangeChanged(position - 1, 2)
        // A copy, so further moves on the main thread cannot change the list the worker is
        // sending.
        val ordered = ArrayList(climbUUIDs)
        // The whole ordered list is saved, not just the swapped pair.
        Thread { AllServices.saveCircuitClimbs(args.circuitUUID, ordered, this) }.start()
    }

    override fun onSaveCircuitClimbsSuccess() {
        // Nothing to do on success, because the local list already shows the new order.
        Log.d("<AuroraBoard>", "<CircuitFragment><onSaveCircuitClimbsSuccess>")
    }

    override fun onSaveCircuitClimbsFailure() {
        // Back to the order the circuit has.
        Handler(Looper.getMainLooper()).post { if (view != null) load() }
    }

    /**
     * Holds the climb name label and the move-up control of one row.
     */
    private inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.name)
        val moveUp: View = itemView.findViewById(R.id.move_up)
    }

    private inner class Adapter : RecyclerView.Adapter<ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_circuit_climb, parent, false))

        override fun getItemCount(): Int = climbUUIDs.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val climbUUID = climbUUIDs[position]
            // Falls back to the raw uuid when no name is found for the climb.
            holder.name.text = AllServices.readClimbName(climbUUID) ?: climbUUID
            // Only the owner can reorder, and never from the top row.
            holder.moveUp.visibility = if (isOwn() && position > 0) View.VISIBLE else View.GONE
            // The position is read at click time, since rows can move after they are bound.
            holder.moveUp.setOnClickListener { moveUp(holder.bindingAdapterPosition) }
            holder.itemView.setOnClickListener {
                // Opens the climb with its uuid as the argument.
                findNavController().navigate(R.id.user_beta_links_climb_action, SimpleClimbFragmentArgs(climbUUID).toBundle())
            }
        }
    }
}

/*
 * Shows a dialog listing timer intervals and reports the tapped one to its parent fragment.
 * onCreateDialog inflates a list layout, wires an adapter that reads the options from the view
 * model, and wraps it in an AlertDialog. A tapped row goes from its holder to onOptionClicked,
 * which passes the interval to a Climb2Fragment parent and closes the dialog.
 */
package com.galvira.auroraboard.controller

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R

class StartTimerDialogFragment() : DialogFragment() {
    /**
     * A plain instance rather than one from ViewModelProvider, so the list is rebuilt whenever the
     * fragment is recreated.
     */
    val viewModel = StartTimerDialogViewModel()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        // The parent is null because the dialog supplies the container once setView attaches this
        // root.
        val root = LayoutInflater.from(ctx).inflate(R.layout.recycler_view, null)

        val recyclerView = root.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(ctx)
        recyclerView.adapter = OptionAdapter()

        val builder = AlertDialog.Builder(ctx)
        builder.setTitle(R.string.Pick_Interval)
        builder.setView(root)
        // The listener is empty; AlertDialog dismisses itself when a button is tapped, so this
        // only closes the dialog without picking.
        builder.setPositiveButton(R.string.Cancel) {
                _: DialogInterface?,
                _: Int ->
        }

        return builder.create()
    }

    private inner class OptionHolder(view: View) : RecyclerView.ViewHolder(view),
            View.OnClickListener {
        private val label = itemView.findViewById<TextView>(R.id.label)
        /**
         * Stays null until bind runs, so a click before binding does nothing.
         */
        private var option: IntervalOption? = null

        init {
            itemView.setOnClickListener(this)
        }

        fun bind(option: IntervalOption) {
            this.option = option
            label.text = option.name
        }

        override fun onClick(view: View) {
            option?.let { onOptionClicked(it) }
        }
    }

    private inner class OptionAdapter() : RecyclerView.Adapter<OptionHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionHolder {
            val inflater = LayoutInflater.from(parent.context)
            return OptionHolder(inflater.inflate(R.layout.list_item, parent, false))
        }

        override fun onBindViewHolder(holder: OptionHolder, position: Int) {
            holder.bind(viewModel.options[position])
        }

        override fun getItemCount(): Int {
            return viewModel.options.size
        }
    }

    fun onOptionClicked(option: IntervalOption) {
        val fragment = parentFragment
        // The result is delivered only when the dialog was shown as a child of a Climb2Fragment;
        // under any other host, the dialog just closes.
        if (fragment != null && fragment is Climb2Fragment) {
            fragment.onTimerIntervalPicked(option.interval)
        }
        dismiss()
    }
}

package com.galvira.auroraboard.controller

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.Profile

/**
 * A plain list of rows read on a worker thread each time the view is made, and again when a query
 * is submitted; a failed read shows load_failed, an empty one nothing_to_show. A row shows its
 * toString(); a ProfileRow opens its profile when tapped, as FollowsFragment's rows do.
 */
abstract class PlainListFragment : Fragment() {

    /** A row that stands for a profile. */
    class ProfileRow(val profile: Profile, private val text: String) {
        override fun toString() = text
    }

    /** Whether the list has a query field above it. */
    protected open val hasQuery = false

    /**
     * Runs on a worker thread; calls done once with the rows, or null when the read failed. The
     * query is the query field's text, null when it is empty.
     */
    protected abstract fun read(context: Context, query: String?, done: (List<Any>?) -> Unit)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_plain_list, container, false)
        val list = view.findViewById<ListView>(R.id.list)
        list.emptyView = view.findViewById(R.id.empty_text)
        list.setOnItemClickListener { _, _, position, _ ->
            (list.adapter.getItem(position) as? ProfileRow)?.let {
                findNavController().navigate(R.id.boards_user_action, ProfileFragmentArgs(it.profile).toBundle())
            }
        }
        val queryInput = view.findViewById<EditText>(R.id.query_input)
        queryInput.visibility = if (hasQuery) View.VISIBLE else View.GONE
        queryInput.setOnEditorActionListener { _, _, _ ->
            load(view)
            true
        }
        load(view)
        return view
    }

    private fun load(view: View) {
        val list = view.findViewById<ListView>(R.id.list)
        val emptyText = view.findViewById<TextView>(R.id.empty_text)
        val query = view.findViewById<EditText>(R.id.query_input).text.toString().ifEmpty { null }
        val context = view.context.applicationContext
        Thread {
            read(context, query) { rows ->
                Handler(Looper.getMainLooper()).post {
                    list.adapter = ArrayAdapter(view.context, android.R.layout.simple_list_item_1, rows ?: listOf())
                    emptyText.setText(if (rows == null) R.string.load_failed else R.string.nothing_to_show)
                }
            }
        }.start()
    }
}

package com.galvira.auroraboard.controller

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.galvira.auroraboard.R

/**
 * A plain list of lines read on a worker thread each time the view is made; a failed read shows
 * load_failed, an empty one nothing_to_show.
 */
abstract class PlainListFragment : Fragment() {

    /**
     * Runs on a worker thread; calls done once with the lines, or null when the read failed.
     */
    protected abstract fun read(context: Context, done: (List<String>?) -> Unit)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_plain_list, container, false)
        val list = view.findViewById<ListView>(R.id.list)
        val emptyText = view.findViewById<TextView>(R.id.empty_text)
        list.emptyView = emptyText
        val context = view.context.applicationContext
        Thread {
            read(context) { lines ->
                Handler(Looper.getMainLooper()).post {
                    list.adapter = ArrayAdapter(view.context, android.R.layout.simple_list_item_1, lines ?: listOf())
                    emptyText.setText(if (lines == null) R.string.load_failed else R.string.nothing_to_show)
                }
            }
        }.start()
        return view
    }
}

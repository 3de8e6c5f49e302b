/*
 * Holds a row's label view and fills it with a section title's text, resolved against the row
 * view's own context each time the row is bound.
 */
package com.galvira.auroraboard.controller

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R

internal class SectionTitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val label = itemView.findViewById<TextView>(R.id.label)

    fun bind(sectionTitle: SectionTitle) {
        label.text = sectionTitle.getText(itemView.context)
    }
}

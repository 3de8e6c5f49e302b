// Stand-in for MPAndroidChart (com.github.mikephil.charting), which cannot be had here: not the
// library; only the members this app calls.
package com.github.mikephil.charting.data

class BarDataSet(private val entries: List<BarEntry>, val label: String) {
    var color = 0
    val entryCount: Int
        get() = entries.size

    fun getEntryForIndex(index: Int): BarEntry = entries[index]
}

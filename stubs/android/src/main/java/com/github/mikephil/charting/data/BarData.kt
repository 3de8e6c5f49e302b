// Stand-in for MPAndroidChart (com.github.mikephil.charting), which cannot be had here: not the
// library; only the members this app calls.
package com.github.mikephil.charting.data

class BarData(vararg dataSets: BarDataSet) {
    private val dataSets = dataSets.toList()

    fun getDataSetByIndex(index: Int): BarDataSet = dataSets[index]
}

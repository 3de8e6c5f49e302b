// Stand-in for MPAndroidChart (com.github.mikephil.charting), which cannot be had here: not the
// library; only the members this app calls.
package com.github.mikephil.charting.components

import com.github.mikephil.charting.formatter.ValueFormatter

abstract class AxisBase : ComponentBase() {
    var granularity = 1f
    var axisMinimum = 0f
    var valueFormatter: ValueFormatter? = null
}

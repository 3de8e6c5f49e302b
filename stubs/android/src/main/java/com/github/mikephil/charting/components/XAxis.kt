// Stand-in for MPAndroidChart (com.github.mikephil.charting), which cannot be had here: not the
// library; only the members this app calls.
package com.github.mikephil.charting.components

class XAxis : AxisBase()

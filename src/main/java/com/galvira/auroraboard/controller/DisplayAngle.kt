package com.galvira.auroraboard.controller

import android.widget.TextView

import com.galvira.auroraboard.model.ClimbStat

/**
 * The angle the stat was taken at, e.g. "@ 40°".
 */
fun displayAngle(stat: ClimbStat, view: TextView) {
    view.text = "@ ${stat.angle}°"
}

package com.galvira.auroraboard.controller

import android.view.View
import android.widget.ImageView

import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.ClimbStat
import com.galvira.auroraboard.model.WhichAscents
import com.galvira.auroraboard.service.AllServices

/**
 * The session user's ascents at the stat's angle: a checkmark, a mirrored one when only mirrored
 * ascents exist, or nothing.
 */
fun displayCheckmark(stat: ClimbStat, view: ImageView) {
    when (AllServices.readWhichAscents(stat.climbUUID, stat.angle)) {
        WhichAscents.NONE -> view.visibility = View.GONE
        WhichAscents.MIRROR -> {
            view.setImageResource(R.drawable.ic_checkmark_mirror)
            view.visibility = View.VISIBLE
        }
        else -> {
            view.setImageResource(R.drawable.ic_checkmark)
            view.visibility = View.VISIBLE
        }
    }
}

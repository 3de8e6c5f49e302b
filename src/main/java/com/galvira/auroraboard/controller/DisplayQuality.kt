/*
 * Sets the three star images of a climb row from its quality average and tints each one.
 */
package com.galvira.auroraboard.controller

import android.widget.ImageView

import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.ClimbStat

/**
 * Stars filled from the left up to the rounded average quality, all tinted color.
 */
fun displayQuality(stat: ClimbStat, firstStar: ImageView, secondStar: ImageView, thirdStar: ImageView, color: Int) {
    // Math.round rounds half up, so an average of 1.5 fills 2 stars and 2.4 also fills 2; any
    // value of 3 or more fills all three.
    val quality = Math.round(stat.qualityAverage).toInt()
    firstStar.setImageResource(if (quality < 1) R.drawable.ic_star_empty else R.drawable.ic_star_filled)
    secondStar.setImageResource(if (quality < 2) R.drawable.ic_star_empty else R.drawable.ic_star_filled)
    thirdStar.setImageResource(if (quality < 3) R.drawable.ic_star_empty else R.drawable.ic_star_filled)
    firstStar.setColorFilter(color)
    secondStar.setColorFilter(color)
    thirdStar.setColorFilter(color)
}

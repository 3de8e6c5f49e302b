package com.galvira.auroraboard.controller

import android.content.res.Resources
import com.galvira.auroraboard.R

/**
 * The label of a stored sort key ("best", "newest", ...); an unknown key is shown as it is.
 */
fun mapSort(sort: String, resources: Resources): String = when (sort) {
    "best" -> resources.getString(R.string.sort_best)
    "newest" -> resources.getString(R.string.sort_newest)
    "oldest" -> resources.getString(R.string.sort_oldest)
    "easiest" -> resources.getString(R.string.sort_easiest)
    "hardest" -> resources.getString(R.string.sort_hardest)
    "most_repeats" -> resources.getString(R.string.sort_most_repeats)
    "least_repeats" -> resources.getString(R.string.sort_least_repeats)
    "random" -> resources.getString(R.string.sort_random)
    else -> sort
}

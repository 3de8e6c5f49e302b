/*
 * Supplies an Item titled R.string.Custom under key "custom", whose fragment getter builds a new
 * WallsFragment with its toolbar hidden on each access.
 */
package com.galvira.auroraboard.controller

import androidx.fragment.app.Fragment
import com.galvira.auroraboard.R

internal class WallsItem: Item {

    override val titleResourceID = R.string.Custom

    override val fragment: Fragment
        get() {
            val fragment = WallsFragment()
            fragment.showToolbar = false
            return fragment
        }

    override val key = "custom"
}

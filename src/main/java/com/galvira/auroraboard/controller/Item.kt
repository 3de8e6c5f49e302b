package com.galvira.auroraboard.controller

import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

/**
 * Describes a keyed entry with a title string resource and the fragment it supplies.
 */
internal interface Item {
    @get:StringRes
    val titleResourceID: Int
    val key: String
    val fragment: Fragment
}

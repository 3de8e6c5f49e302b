// TEMP-STUB(issue 14)
package com.galvira.auroraboard.controller

import androidx.fragment.app.Fragment
import com.galvira.auroraboard.R

internal class GymsItem : Item {
    override val fragment: Fragment
        get() = GymsFragment()
    override val key: String
        get() = "gyms"
    override val titleResourceID: Int
        get() = R.string.Gyms
}

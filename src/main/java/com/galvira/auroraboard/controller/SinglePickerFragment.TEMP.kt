// TEMP-STUB(issue 11)
package com.galvira.auroraboard.controller

import androidx.fragment.app.DialogFragment

class SinglePickerFragment : DialogFragment() {
    companion object {
        fun newInstance(title: String, viewModelCacheKey: String, currentlySelectedValue: String?,
                        buttonText: String?): SinglePickerFragment = TODO()
    }
}

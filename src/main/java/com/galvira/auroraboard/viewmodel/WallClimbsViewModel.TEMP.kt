// TEMP-STUB(issue 10)
package com.galvira.auroraboard.viewmodel

import androidx.lifecycle.ViewModel
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.service.AllServices

class WallClimbsViewModel(val wall: Wall) : ViewModel() {
    val angle: Int
        get() = AllServices.readCurrentAngle(wall)
}

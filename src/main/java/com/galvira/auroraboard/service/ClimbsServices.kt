package com.galvira.auroraboard.service

import com.galvira.auroraboard.local.BluetoothService
import com.galvira.auroraboard.model.ClimbPlacement
import com.galvira.auroraboard.model.ClimbType
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.viewmodel.SetClimbViewModel

/**
 * What the climb screens use beside AllServices: the board connection and the hold editor's
 * view model.
 */
object ClimbsServices {
    /**
     * The instance AllServices was initialised with.
     */
    val bluetoothService: BluetoothService get() = AllServices._bluetoothService

    /**
     * Caches the hold editor's view model and returns its ViewModelCache key.
     */
    fun cacheSetClimbViewModel(
        climbUUID: String?,
        climbType: ClimbType,
        name: String,
        description: String,
        climbPlacements: ArrayList<ClimbPlacement>,
        framesCount: Int,
        framesPace: Int,
        isDraft: Boolean,
        wall: Wall,
        climbMinPositionsPerFrame: Int?,
        climbMaxPositionsPerFrame: Int?
    ): String? = ViewModelCache.cacheViewModel(SetClimbViewModel(climbUUID, climbType, name, description,
        climbPlacements, framesCount, framesPace, isDraft, wall, climbMinPositionsPerFrame,
        climbMaxPositionsPerFrame))
}

package com.galvira.auroraboard.controller

/**
 * The activity hosting the wall wizard; told when the wall has been saved.
 */
interface WallWizardHost {
    fun createWallCompleted()
}

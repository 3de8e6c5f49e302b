package com.galvira.auroraboard.viewmodel

/**
 * The wizard's save state: NORMAL while editing, SAVING while BuildWall runs, COMPLETE once the
 * wall is stored.
 */
enum class WallWizardState {
    NORMAL,
    SAVING,
    COMPLETE
}

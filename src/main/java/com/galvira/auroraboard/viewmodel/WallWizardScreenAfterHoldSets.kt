/*
 * Always gives NAME as the wizard step that follows HOLD_SET.
 */
package com.galvira.auroraboard.viewmodel

fun wallWizardScreenAfterHoldSets(viewModel: WallWizardViewModel): WallWizardScreen {
    return WallWizardScreen.NAME
}

/*
 * Always gives ANGLE as the wizard step that follows ADJUSTABLE.
 */
package com.galvira.auroraboard.viewmodel

fun wallWizardScreenAfterAdjustable(viewModel: WallWizardViewModel): WallWizardScreen {
    return WallWizardScreen.ANGLE
}

/*
 * Always gives HOLD_SET as the wizard step that follows ANGLE.
 */
package com.galvira.auroraboard.viewmodel

fun wallWizardScreenAfterAngle(viewModel: WallWizardViewModel): WallWizardScreen {
    return WallWizardScreen.HOLD_SET
}

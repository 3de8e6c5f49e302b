/*
 * Always gives LAYOUT as the wizard's first step.
 */
package com.galvira.auroraboard.viewmodel

fun wallWizardScreenAfterStart(viewModel: WallWizardViewModel): WallWizardScreen {
    return WallWizardScreen.LAYOUT
}

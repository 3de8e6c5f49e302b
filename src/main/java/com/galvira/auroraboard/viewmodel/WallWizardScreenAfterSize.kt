/*
 * Always gives ADJUSTABLE as the wizard step that follows PRODUCT_SIZE.
 */
package com.galvira.auroraboard.viewmodel

fun wallWizardScreenAfterSize(viewModel: WallWizardViewModel): WallWizardScreen {
    return WallWizardScreen.ADJUSTABLE
}

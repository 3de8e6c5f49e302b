/*
 * Always gives PRODUCT_SIZE as the wizard step that follows LAYOUT.
 */
package com.galvira.auroraboard.viewmodel

fun wallWizardScreenAfterLayout(viewModel: WallWizardViewModel): WallWizardScreen {
    return WallWizardScreen.PRODUCT_SIZE
}

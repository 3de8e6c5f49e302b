package com.galvira.auroraboard.controller

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.viewmodel.StdWallWizardViewModel
import com.galvira.auroraboard.viewmodel.WallWizardViewModel

/**
 * One step of the wall wizard, shown inside WallWizardFragment; the steps share its view model.
 */
abstract class WallWizardStepFragment : Fragment() {
    protected val viewModel: WallWizardViewModel
        get() = ViewModelProvider(requireParentFragment()).get(StdWallWizardViewModel::class.java)
}

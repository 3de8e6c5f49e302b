package com.galvira.auroraboard.controller

import androidx.lifecycle.ViewModelProvider

import com.galvira.auroraboard.viewmodel.Climb2ViewModel
import com.galvira.auroraboard.viewmodel.SimpleClimbViewModel

/**
 * One climb (from a link or a beta video), on the wall chosen for it.
 */
class SimpleClimbFragment : Climb2Fragment() {
    override val viewModel: Climb2ViewModel by lazy {
        val args = SimpleClimbFragmentArgs.fromBundle(requireArguments())
        ViewModelProvider(this, SimpleClimbViewModel.Factory(args.climbUUID)).get(SimpleClimbViewModel::class.java)
    }
}

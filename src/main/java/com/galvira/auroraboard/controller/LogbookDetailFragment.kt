package com.galvira.auroraboard.controller

import com.galvira.auroraboard.viewmodel.Climb2ViewModel
import com.galvira.auroraboard.viewmodel.LogbookViewModel

/**
 * The climbs of a logbook, one at a time, starting at the entry picked in the list; the view model
 * is the list's (LogbookDetailFragmentArgs carry the same "userID").
 */
class LogbookDetailFragment : Climb2Fragment() {
    private val logbookViewModel: LogbookViewModel by LogbookViewModelDelegate()

    override val viewModel: Climb2ViewModel
        get() = logbookViewModel
}

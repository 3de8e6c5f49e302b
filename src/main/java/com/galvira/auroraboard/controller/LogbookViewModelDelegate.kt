package com.galvira.auroraboard.controller

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.viewmodel.LogbookViewModel
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * The logbook of the "userID" argument, kept by the activity so that the logbook list and its
 * detail screen share one view model. LogbookMasterFragmentArgs also give the owner's name and
 * whether they are verified.
 */
class LogbookViewModelDelegate : ReadOnlyProperty<Fragment, LogbookViewModel> {
    private var viewModel: LogbookViewModel? = null

    override fun getValue(thisRef: Fragment, property: KProperty<*>): LogbookViewModel {
        viewModel?.let { return it }
        val arguments = thisRef.requireArguments()
        val userID = arguments.getInt("userID")
        val factory = LogbookViewModel.Factory(userID)
        val viewModel = ViewModelProvider(thisRef.requireActivity(), factory).get("logbook_$userID", LogbookViewModel::class.java)
        if (arguments.containsKey("username")) {
            val args = LogbookMasterFragmentArgs.fromBundle(arguments)
            viewModel.username = args.username
            viewModel.isVerified = args.isVerified
        }
        this.viewModel = viewModel
        return viewModel
    }
}

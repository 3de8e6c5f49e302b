package com.galvira.auroraboard.controller

import androidx.fragment.app.Fragment

import com.galvira.auroraboard.service.ViewModelCache
import com.galvira.auroraboard.viewmodel.WallClimbsViewModel

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * The wall's climbs view model a fragment was handed: its ViewModelCache key is the argument
 * "viewModelCacheKey". Read once, then kept.
 */
class WallClimbsViewModelDelegate : ReadOnlyProperty<Fragment, WallClimbsViewModel> {
    private var viewModel: WallClimbsViewModel? = null

    override fun getValue(thisRef: Fragment, property: KProperty<*>): WallClimbsViewModel {
        viewModel?.let { return it }
        val key = thisRef.requireArguments().get("viewModelCacheKey") as String
        val cached = ViewModelCache.getViewModel(key) as WallClimbsViewModel
        viewModel = cached
        return cached
    }
}

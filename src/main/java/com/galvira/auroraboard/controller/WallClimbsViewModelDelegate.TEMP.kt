// TEMP-STUB(issue 10)
package com.galvira.auroraboard.controller

import androidx.fragment.app.Fragment
import com.galvira.auroraboard.service.ViewModelCache
import com.galvira.auroraboard.viewmodel.WallClimbsViewModel
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class WallClimbsViewModelDelegate : ReadOnlyProperty<Fragment, WallClimbsViewModel> {
    override fun getValue(thisRef: Fragment, property: KProperty<*>): WallClimbsViewModel =
        ViewModelCache.getViewModel(thisRef.requireArguments().get("viewModelCacheKey") as String) as WallClimbsViewModel
}

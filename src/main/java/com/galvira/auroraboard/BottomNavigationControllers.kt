package com.galvira.auroraboard

import android.view.MenuItem
import androidx.lifecycle.LiveData
import androidx.navigation.NavController

/**
 * What setupWithNavController gives back: the selected tab's NavController, the tag of each
 * graph's NavHostFragment (keyed by the R.navigation id) and the last item chosen.
 */
class BottomNavigationControllers(
    val selectedNavController: LiveData<NavController>,
    val navGraphIdToFragmentTag: Map<Int, String>,
    val selectedMenuItem: LiveData<MenuItem>
)

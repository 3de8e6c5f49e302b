package com.galvira.auroraboard

import android.content.Intent
import android.util.Log
import android.view.MenuItem
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * Gives each navigation graph (in the order of the menu items, each graph's id being its item's id)
 * its own NavHostFragment in the container, and shows the one of the selected item, detaching the
 * others so each tab keeps its back stack. Hosts already in the fragment manager (after
 * recreation) are reused by tag. Reselecting an item pops its graph to the start. The intent is
 * offered to every graph as a deep link; the graph that takes it is selected.
 */
fun BottomNavigationView.setupWithNavController(
    navGraphIds: List<Int>,
    fragmentManager: FragmentManager,
    containerId: Int,
    intent: Intent
): BottomNavigationControllers {
    Log.d("<AuroraBoard>", "<setupWithNavController> BEGIN")
    val itemIdToTag = mutableMapOf<Int, String>()
    val navGraphIdToFragmentTag = mutableMapOf<Int, String>()
    val selectedNavController = MutableLiveData<NavController>()
    val selectedMenuItem = MutableLiveData<MenuItem>()

    navGraphIds.forEachIndexed { index, navGraphId ->
        val tag = "bottomNavigation#$index"
        val host = fragmentManager.findFragmentByTag(tag) as NavHostFragment?
            ?: NavHostFragment.create(navGraphId).also {
                fragmentManager.beginTransaction().add(containerId, it, tag).commitNow()
            }
        itemIdToTag[host.navController.graph.id] = tag
        navGraphIdToFragmentTag[navGraphId] = tag
    }

    fun show(itemId: Int) {
        val tag = itemIdToTag[itemId] ?: return
        val selected = fragmentManager.findFragmentByTag(tag) as NavHostFragment
        val transaction = fragmentManager.beginTransaction()
        for (other in itemIdToTag.values) {
            if (other != tag) fragmentManager.findFragmentByTag(other)?.let { transaction.detach(it) }
        }
        transaction.attach(selected).setPrimaryNavigationFragment(selected).setReorderingAllowed(true).commitNow()
        selectedNavController.value = selected.navController
    }

    show(selectedItemId)
    setOnNavigationItemSelectedListener { item ->
        if (fragmentManager.isStateSaved) {
            false
        } else {
            show(item.itemId)
            selectedMenuItem.value = item
            true
        }
    }
    setOnNavigationItemReselectedListener { item ->
        val navController = selectedNavController.value ?: return@setOnNavigationItemReselectedListener
        if (navController.graph.id == item.itemId) {
            navController.popBackStack(navController.graph.startDestination, false)
        }
    }

    for (tag in itemIdToTag.values) {
        val navController = (fragmentManager.findFragmentByTag(tag) as NavHostFragment).navController
        if (navController.handleDeepLink(intent) && selectedItemId != navController.graph.id) {
            selectedItemId = navController.graph.id
        }
    }
    Log.d("<AuroraBoard>", "<setupWithNavController> END")
    return BottomNavigationControllers(selectedNavController, navGraphIdToFragmentTag, selectedMenuItem)
}

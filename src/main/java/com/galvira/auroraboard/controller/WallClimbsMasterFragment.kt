package com.galvira.auroraboard.controller

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.galvira.auroraboard.R
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.viewmodel.Climb2ViewModel
import com.galvira.auroraboard.viewmodel.WallClimbsViewModel

/**
 * A wall's climbs under its saved filter, one at a time, starting at the last one viewed (else the
 * first); search changes the filter and reloads.
 */
class WallClimbsMasterFragment : Climb2Fragment() {
    private val wallClimbsViewModel: WallClimbsViewModel by WallClimbsViewModelDelegate()

    override val viewModel: Climb2ViewModel
        get() = wallClimbsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (wallClimbsViewModel.getState() == WallClimbsViewModel.State.INITIAL) {
            loadClimbs()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as? AppCompatActivity)?.supportActionBar?.title = wallClimbsViewModel.wall.name
    }

    private fun loadClimbs() {
        Log.d("<AuroraBoard>", "<WallClimbsMasterFragment><loadClimbs> BEGIN")
        wallClimbsViewModel.loadMore(AllServices.displayBids(requireContext()))
        val lastViewedClimbUUID = wallClimbsViewModel.getLastViewedClimbUUID()
        if (lastViewedClimbUUID == null || !wallClimbsViewModel.goToClimb(lastViewedClimbUUID)) {
            wallClimbsViewModel.selectFirstClimb()
        }
        Log.d("<AuroraBoard>", "<WallClimbsMasterFragment><loadClimbs> END")
    }

    /**
     * At the end of the loaded climbs the next page is read before moving on.
     */
    override fun onSwipeLeft() {
        if (!wallClimbsViewModel.isNextClimb() && wallClimbsViewModel.getState() == WallClimbsViewModel.State.LOADED) {
            wallClimbsViewModel.loadMore(AllServices.displayBids(requireContext()))
        }
        super.onSwipeLeft()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.fragment_wall_climbs, menu)
    }

    /**
     * Search stays offered when no climb matches, so the filter can be changed back.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        menu.findItem(R.id.search)?.isVisible = true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.search) {
            val key = WallClimbsMasterFragmentArgs.fromBundle(requireArguments()).viewModelCacheKey
            startActivityForResult(SearchActivity.newStartIntent(requireContext(), key), REQUEST_SEARCH)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * A saved filter reloads the climbs; onResume then redraws.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, returningIntent: Intent?) {
        if (requestCode == REQUEST_SEARCH && resultCode == Activity.RESULT_OK) {
            wallClimbsViewModel.clearCache()
            loadClimbs()
        }
        super.onActivityResult(requestCode, resultCode, returningIntent)
    }
}

/*
 * Holds the view state for one climb: the Factory adds a single climb UUID to the list and selects
 * it, and the selection can only move to UUIDs already in that list. Wall reconfiguration is
 * reported as allowed, while setting a climb and moving to a next or previous climb are reported
 * as unavailable. Tag warnings, change flags and mirroring are forwarded to the TagStuff and
 * MirrorStuff instances this model owns.
 */
package com.galvira.auroraboard.viewmodel

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.galvira.auroraboard.model.Climb
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.service.AllServices

class SimpleClimbViewModel: ViewModel(), Climb2ViewModel {
    override fun canReconfigureWall() = true
    override fun canSetClimb() = false
    override fun isNextClimb() = false
    override fun isPreviousClimb() = false


    /**
     * Only goToClimb writes this, so it stays null until a UUID already in climbUUIDs is selected.
     */
    override var selectedClimbUUID: String? = null
        private set


    /**
     * A UUID that is already present is ignored, so each UUID appears once, in the order it was
     * first added.
     */
    override fun addNewlySetClimb(climbUUID: String) {
        if (!climbUUIDs.contains(climbUUID)) {
            climbUUIDs.add(climbUUID)
        }
    }
    /**
     * A UUID that was never added leaves the selection unchanged and returns false, so
     * addNewlySetClimb must come first, as the Factory does.
     */
    override fun goToClimb(climbUUID: String): Boolean {
        if (climbUUIDs.contains(climbUUID)) {
            selectedClimbUUID = climbUUID
            return true
        }
        else {
            return false
        }
    }
    override fun getWall2(climb: Climb): Wall? {
        return AllServices.giveMeWallToDisplay(climb)
    }
    override fun reloadClimb(uuid: String) {
        return
    }
    override fun removeClimb(uuid: String) {
    }
    override fun selectFirstClimb() {
    }
    override fun selectLastClimb() {
    }
    override fun selectNextClimb(): Boolean {
        return false
    }
    override fun selectPreviousClimb(): Boolean {
        return false
    }

    override fun observeWarning(owner: LifecycleOwner, observer: Observer<String?>) {
        tagStuff.observeWarning(owner, observer)
    }
    override fun clearWarning() {
        tagStuff.clearWarning()
    }
    override fun observeChanged(owner: LifecycleOwner, observer: Observer<Boolean>) {
        tagStuff.observeChanged(owner, observer)
    }
    override fun clearChanged() {
        tagStuff.clearChanged()
    }
    override fun toggleTag(entityUUID: String, name: String) {
        tagStuff.toggleTag(entityUUID, name)
    }


    override val mirrored get() = mirrorStuff.mirrored
    override fun toggleMirrored() {
        mirrorStuff.toggleMirrored()
    }


    /**
     * Builds the requested class through its public no-argument constructor, which getConstructor
     * requires. Only a SimpleClimbViewModel is seeded with uuid; any other view model type is
     * returned as constructed.
     */
    class Factory(val uuid: String): ViewModelProvider.Factory {
        override fun <T: androidx.lifecycle.ViewModel> create(modelClass: Class<T>): T {
            val viewModel = modelClass.getConstructor().newInstance()
            if (viewModel is SimpleClimbViewModel) {
                viewModel.addNewlySetClimb(uuid)
                viewModel.goToClimb(uuid)
            }
            return viewModel
        }
    }


    private val climbUUIDs: MutableList<String> = mutableListOf()


    private val tagStuff = TagStuff()
    private val mirrorStuff = MirrorStuff()
}

/*
 * Loads the walls a climb can be shown on and reports through state when they are ready; the
 * chosen wall is remembered through AllServices.
 */
package com.galvira.auroraboard.controller

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.service.AllServices

/**
 * The walls a climb can be shown on, and the one chosen.
 */
class ReconfigureWallViewModel(val climbUUID: String) : ViewModel() {
    enum class State { INITIAL, LOADED }

    private val _state = MutableLiveData(State.INITIAL)
    val state: LiveData<State> get() = _state

    var walls: List<Wall> = emptyList()
        private set

    /**
     * Runs on the calling thread and sets LiveData.value, which must happen on the main thread;
     * walls is filled before the state turns LOADED so observers see the list.
     */
    fun load() {
        walls = AllServices.giveMeSyntheticWallsToDisplay(climbUUID)
        _state.value = State.LOADED
    }

    fun cacheRecentlyUsedWall(wall: Wall) {
        AllServices.cacheRecentlyUsedWall(wall)
    }

    class Factory(val climbUUID: String) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The requested class must have a constructor taking one String, or getConstructor
            // throws NoSuchMethodException.
            return modelClass.getConstructor(String::class.java).newInstance(climbUUID)
        }
    }
}

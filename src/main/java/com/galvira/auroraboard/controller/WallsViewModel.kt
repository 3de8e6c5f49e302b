/*
 * Holds the wall summaries and a three-step load state for WallsFragment. load starts a read only
 * from INITIAL, and reload from any state except LOADING. Both set the state to LOADING on the
 * calling thread before a worker thread builds the summaries and posts LOADED. delete also runs on
 * a worker thread: it removes the wall through AllServices, then drops it from the in-memory list
 * by uuid instead of re-reading every wall. The fragment sees each change through the state
 * LiveData and reads wallSummaries directly.
 */
package com.galvira.auroraboard.controller

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.service.AllServices

internal class WallsViewModel : ViewModel() {

    //== Factory =============================================================================

    class Factory : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Builds the model through its no-argument constructor by reflection. For a class
            // without one, getConstructor throws.
            return modelClass.getConstructor().newInstance()
        }
    }

    //== State ===============================================================================

    enum class State {
        /**
         * This is only the state before the first load; once the model leaves it, load never runs
         * again for this model.
         */
        INITIAL,
        LOADING,
        LOADED
    }

    //== Properties ==========================================================================

    private val _state = MutableLiveData(State.INITIAL)
    /**
     * Exposes the state read-only, so only this class changes it.
     */
    val state: LiveData<State>
        get() = _state

    /**
     * Replaced as a whole by reload and delete, and never changed in place.
     */
    var wallSummaries: List<WallSummary> = listOf()
        private set(wallSummaries) {
            field = wallSummaries
        }

    //== Model =============================================================================

    fun load(displayBids: Boolean) {
        Log.d("<AuroraBoard>", "<WallsViewModel><load> BEGIN")
        // A call after the first load, such as the one on each resume, returns here.
        when (this._state.value) {
            State.INITIAL -> {}
            else -> {
                Log.d("<AuroraBoard>", "<WallsViewModel><load> END Not in " +
                        "initial state. Bailing out!")
                return
            }
        }
        Log.d("<AuroraBoard>", "<WallsViewModel><load> Will call " +
                "reload")
        this.reload(displayBids)
        Log.d("<AuroraBoard>", "<WallsViewModel><load> END")
    }

    // Loads the summaries on a worker thread and posts LOADED when done.
    fun reload(displayBids: Boolean) {
        Log.d("<AuroraBoard>", "<WallsViewModel><reload> BEGIN")
        when (this._state.value) {
            State.LOADING -> {
                Log.d("<AuroraBoard>", "<WallsViewModel><reload> END " +
                        "Already in loading state. Bailing out!")
                return
            }
            else -> {
                // Set with .value, so the state is LOADING before this method returns and any
                // further reload in the meantime bails out. Because LiveData.setValue requires the
                // main thread, reload must be called there.
                this._state.value = State.LOADING
            }
        }
        // The walls are read off the main thread, with one climb count and one layout lookup per
        // wall. Reloads and deletes take turns, so a delete never lands in the middle of a read.
        Thread { synchronized(this) {
            val wallSummaries = mutableListOf<WallSummary>()
            for (wall in AllServices.readWalls()) {
                val count = AllServices.readClimbsCount(wall, displayBids)
                val layout = AllServices.readLayout(wall.layoutId)
                wallSummaries.add(
                    WallSummary(wall, count, layout?.name)
                )
            }
            this.wallSummaries = wallSummaries
            // Uses postValue because this line runs on the worker thread.
            this._state.postValue(State.LOADED)
        } }.start()
        Log.d("<AuroraBoard>", "<WallsViewModel><reload> END")
    }

    fun delete(wallSummary: WallSummary) {
        Thread { synchronized(this) {
            AllServices.localExpungeWall(wallSummary.uuid)
            // Keeps every summary whose uuid differs from the deleted one. The state is posted as
            // LOADED even if no load has run before.
            this.wallSummaries = this.wallSummaries.filterNot { it.uuid == wallSummary.uuid }
            this._state.postValue(State.LOADED)
        } }.start()
    }
}

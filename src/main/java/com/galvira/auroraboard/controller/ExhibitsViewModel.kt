/*
 * Loads a wall's exhibits page by page and reports progress through the state LiveData. refresh
 * and load each build a filter and pass it to loadHelper, which records that filter and starts
 * AllServices.readExhibits on a new thread. The success and failure callbacks move to the main
 * looper and act only when their filter matches the recorded one. The exhibits list, fullyLoaded
 * and the before cursor are updated together there.
 */
package com.galvira.auroraboard.controller

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.model.Exhibit
import com.galvira.auroraboard.model.ExhibitsFilter
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.remote.ReadExhibitsCallbacks
import com.galvira.auroraboard.service.AllServices

internal class ExhibitsViewModel(val wall: Wall) : ViewModel(), ReadExhibitsCallbacks {

    enum class State {
        INITIAL,
        REFRESHING,
        LOADING,
        LOADED,
        FAILED
    }

    /**
     * Becomes true when a page arrives empty, and load then does nothing. The next successful
     * response recomputes it, so a refresh that returns exhibits clears it.
     */
    var fullyLoaded: Boolean = false
        private set
    var exhibits: MutableList<Exhibit> = mutableListOf()
        private set

    /**
     * Paging cursor, the createdAt of the last exhibit received; null means start from the newest
     * page.
     */
    private var before: String? = null
    /**
     * Filter of the request in flight. It is cleared once its answer is handled, so a late or
     * repeated answer, or one for an older filter, changes nothing.
     */
    private var waitingForParameters: ExhibitsFilter? = null

    private val _state = MutableLiveData(State.INITIAL)
    val state: LiveData<State> = _state

    /**
     * Moves to LOADED without touching the exhibits or the cursor.
     */
    fun clearError() {
        _state.value = State.LOADED
    }

    private fun loadHelper(parameters: ExhibitsFilter, state: State) {
        // A request made while another is LOADING or REFRESHING is dropped, not queued.
        if (_state.value != State.LOADING && _state.value != State.REFRESHING) {
            _state.value = state
            waitingForParameters = parameters
            val closure = { AllServices.readExhibits(parameters, this) }
            Thread(closure).start()
        }
    }

    fun refresh() {
        val serialNumber = wall.serialNumber ?: return
        loadHelper(ExhibitsFilter(serialNumber), State.REFRESHING)
    }

    fun load() {
        if (fullyLoaded) return

        val serialNumber = wall.serialNumber ?: return
        loadHelper(ExhibitsFilter(serialNumber, before = before), State.LOADING)
    }

    override fun onReadExhibitsSuccess(exhibits: List<Exhibit>, parameters: ExhibitsFilter) {
        val closure = {
            if (parameters.equalTo(waitingForParameters)) {
                waitingForParameters = null

                // A filter without a cursor asks for the first page, so the page starts a fresh
                // list; otherwise it is appended to the current one.
                val destination = if (parameters.before == null) mutableListOf() else this.exhibits

                // Only back-to-back repeats are skipped. If the list ends with A and the page is
                // A, B, B, C, only B and C are added.
                var lastUUID = destination.lastOrNull()?.climbUUID
                for (exhibit in exhibits) {
                    if (exhibit.climbUUID != lastUUID) {
                        lastUUID = exhibit.climbUUID
                        destination.add(exhibit)
                    }
                }
                this.exhibits = destination
                // An empty page marks the end and also resets before to null.
                this.fullyLoaded = (exhibits.size < 1)
                this.before = exhibits.lastOrNull()?.createdAt
                _state.value = State.LOADED
            }
        }
        val handler = Handler(Looper.getMainLooper())
        handler.post(closure)
    }

    override fun onReadExhibitsFailure(parameters: ExhibitsFilter) {
        val closure = {
            if (parameters.equalTo(waitingForParameters)) {
                waitingForParameters = null
                _state.value = State.FAILED
            }
        }
        val handler = Handler(Looper.getMainLooper())
        handler.post(closure)
    }

    class Factory(val wall: Wall) : ViewModelProvider.Factory {

        override fun <T: ViewModel> create(modelClass: Class<T>): T {
            // Reflection needs the requested class to have a public constructor that takes a Wall.
            return modelClass.getConstructor(Wall::class.java).newInstance(wall)
        }
    }
}

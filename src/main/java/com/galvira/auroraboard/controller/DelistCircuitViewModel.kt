/*
 * Tracks the delist state for one circuit: INITIAL, then SAVING while a background thread calls
 * AllServices.delistCircuit, then SAVED or FAILED. The result arrives through the callback
 * methods, which post to the main looper. clearFailed lets the activity return FAILED to INITIAL
 * after it shows the alert.
 */
package com.galvira.auroraboard.controller

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.remote.DelistCircuitCallbacks
import com.galvira.auroraboard.service.AllServices

internal class DelistCircuitViewModel(val circuitUUID: String) : ViewModel(), DelistCircuitCallbacks {

    val state: LiveData<State>
        get() = _state

    private val _state: MutableLiveData<State> = MutableLiveData(State.INITIAL)

    fun delist() {
        _state.value = State.SAVING

        val thread = Thread {
            AllServices.delistCircuit(circuitUUID, this)
        }

        thread.start()
    }

    override fun onDelistCircuitSuccess() {
        // LiveData values must be set on the main thread, and this callback may be called from the
        // worker thread, so the change is posted.
        Handler(Looper.getMainLooper()).post {
            _state.value = State.SAVED
        }
    }

    override fun onDelistCircuitFailure() {
        Handler(Looper.getMainLooper()).post {
            _state.value = State.FAILED
        }
    }

    fun clearFailed() {
        _state.value = State.INITIAL
    }

    class Factory(val circuitUUID: String) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Relies on a public one-String constructor, since the class is built by reflection
            // from the class the provider passes in.
            return modelClass.getConstructor(String::class.java).newInstance(circuitUUID)
        }
    }

    enum class State {
        INITIAL, SAVING, SAVED, FAILED
    }
}

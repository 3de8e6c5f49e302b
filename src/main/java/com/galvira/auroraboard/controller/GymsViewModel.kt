/*
 * Fetches the gym pins on a background thread and publishes the outcome through state. load sets
 * LOADING before it starts AllServices.readPins. Each callback posts to the main looper and sets
 * pins before the state, so an observer reacting to LOADED or FAILED reads pins that match it.
 */
package com.galvira.auroraboard.controller

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.model.Pin
import com.galvira.auroraboard.remote.ReadPinsCallbacks
import com.galvira.auroraboard.service.AllServices

internal class GymsViewModel : ViewModel(), ReadPinsCallbacks {

    enum class State {
        INITIAL,
        LOADING,
        LOADED,
        FAILED
    }

    private val _state = MutableLiveData(State.INITIAL)
    val state: LiveData<State> = _state

    var pins: List<Pin> = listOf()
        private set

    var firstAppearance: Boolean = true

    fun load() {
        Log.d("<AuroraBoard>", "<GymsViewModel><load> BEGIN")

        // Only LOADING blocks a new request; from LOADED or FAILED, load fetches again.
        if (_state.value == State.LOADING) {
            Log.d("<AuroraBoard>", "<GymsViewModel><load> Already loading. Bailing out.")
            return
        }

        _state.value = State.LOADING

        val closure = { AllServices.readPins(this) }
        Thread(closure).start()

        Log.d("<AuroraBoard>", "<GymsViewModel><load> END")
    }

    override fun onReadPinsSuccess(pins: List<Pin>) {
        Log.d("<AuroraBoard>", "<GymsViewModel><onReadPinsSuccess> BEGIN")

        val closure = {
            this.pins = pins
            _state.value = State.LOADED
        }
        val handler = Handler(Looper.getMainLooper())
        // The LiveData value setter must run on the main thread, while this callback may arrive on
        // the worker thread.
        handler.post(closure)

        Log.d("<AuroraBoard>", "<GymsViewModel><onReadPinsSuccess> END")
    }

    override fun onReadPinsFailure() {
        Log.d("<AuroraBoard>", "<GymsViewModel><onReadPinsFailure> BEGIN")

        val closure = {
            this.pins = listOf()
            _state.value = State.FAILED
        }
        val handler = Handler(Looper.getMainLooper())
        handler.post(closure)

        Log.d("<AuroraBoard>", "<GymsViewModel><onReadPinsFailure> END")
    }

    class Factory : ViewModelProvider.Factory {

        override fun <T: ViewModel> create(modelClass: Class<T>): T {
            // Requires a public no-argument constructor on the requested class.
            return modelClass.getConstructor().newInstance()
        }
    }
}

/*
 * Sends a BidDetails on a background thread through AllServices, then posts the success or failure
 * callback to the main looper, which moves the state LiveData to SAVED or FAILED.
 */
package com.galvira.auroraboard.controller

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.model.BidDetails
import com.galvira.auroraboard.remote.SaveBidCallbacks
import com.galvira.auroraboard.service.AllServices

class QuickLogBidViewModel(): ViewModel(), SaveBidCallbacks {

    val state: LiveData<State> get() = _state

    fun save(details: BidDetails) {
        // A save while one is in flight is dropped; after SAVED or FAILED another save goes
        // through.
        if (_state.value == State.SAVING) { return }
        _state.value = State.SAVING
        Thread { AllServices.saveBid(details, this) }.start()
    }

    override fun onSaveBidSuccess(details: BidDetails) {
        Handler(Looper.getMainLooper()).post(Runnable {
            _state.setValue(State.SAVED)
        })
    }

    override fun onSaveBidFailure() {
        Handler(Looper.getMainLooper()).post(Runnable {
            _state.setValue(State.FAILED)
        })
    }

    fun clearFailed() {
        _state.value = State.INITIAL
    }

    class Factory(): ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Requires a public no-argument constructor on the requested class.
            return modelClass.getConstructor().newInstance()
        }
    }


    //internal
    private val _state = MutableLiveData(State.INITIAL)

    enum class State {
        INITIAL,
        SAVING,
        SAVED,
        FAILED
    }
}

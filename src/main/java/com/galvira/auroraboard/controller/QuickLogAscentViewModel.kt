/*
 * Saves an ascent on a background thread through AllServices and reports the outcome as a state
 * LiveData. Both callbacks post to the main looper, because setValue is only allowed on the main
 * thread.
 */
package com.galvira.auroraboard.controller

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.model.AscentDetails
import com.galvira.auroraboard.remote.SaveAscentCallbacks
import com.galvira.auroraboard.service.AllServices

class QuickLogAscentViewModel(): ViewModel(), SaveAscentCallbacks {

    val state: LiveData<State> get() = _state

    fun save(details: AscentDetails) {
        // Only SAVING blocks a new save, so saving again after SAVED or FAILED starts another
        // request.
        if (_state.value == State.SAVING) { return }
        _state.value = State.SAVING
        Thread { AllServices.saveAscent(details, this) }.start()
    }

    override fun onSaveAscentSuccess(details: AscentDetails) {
        Handler(Looper.getMainLooper()).post(Runnable {
            _state.setValue(State.SAVED)
        })
    }

    override fun onSaveAscentFailure() {
        Handler(Looper.getMainLooper()).post(Runnable {
            _state.setValue(State.FAILED)
        })
    }

    /**
     * Resets to INITIAL from any state, not only FAILED.
     */
    fun clearFailed() {
        _state.value = State.INITIAL
    }

    class Factory(): ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return modelClass.getConstructor().newInstance()
        }
    }


    //internal
    private val _state = MutableLiveData<State>(State.INITIAL)

    enum class State {
        INITIAL,
        SAVING,
        SAVED,
        FAILED
    }
}

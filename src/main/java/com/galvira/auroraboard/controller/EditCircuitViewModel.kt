/*
 * Holds the editable fields of a circuit and saves them. The screen writes color, name,
 * description and isPublic directly; save snapshots them into a CircuitDetails with the original
 * uuid and sends it from a worker thread. The callbacks post to the main thread, where success
 * stores the returned details and sets SAVED, and failure sets FAILED until clearFailed resets it.
 */
package com.galvira.auroraboard.controller

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.model.CircuitDetails
import com.galvira.auroraboard.remote.SaveCircuitCallbacks
import com.galvira.auroraboard.service.AllServices

/**
 * The circuit being edited (colour, name, description, public or private) and its save to the
 * server. The uuid stays the one of the details it was made with.
 */
class EditCircuitViewModel(details: CircuitDetails) : ViewModel(), SaveCircuitCallbacks {

    private val uuid = details.uuid
    var color: String = details.color
    var name: String = details.name
    var description: String = details.description
    var isPublic: Boolean = details.isPublic

    val state: LiveData<State>
        get() = _state

    private val _state: MutableLiveData<State> = MutableLiveData(State.INITIAL)

    private var savedDetails: CircuitDetails? = null

    fun getSavedDetails(): CircuitDetails? = savedDetails

    /**
     * A name of only spaces, such as "  ", counts as blank, so the edit is not done.
     */
    fun done(): Boolean = name.isNotBlank()

    fun save() {
        Log.d("<AuroraBoard>", "<EditCircuitViewModel><save> BEGIN")
        _state.value = State.SAVING
        // The snapshot is taken on the calling thread, so edits made while saving do not change
        // the request.
        val details = CircuitDetails(uuid, name, description, color, isPublic)
        Thread { AllServices.saveCircuit(details, this) }.start()
    }

    override fun onSaveCircuitSuccess(details: CircuitDetails) {
        Handler(Looper.getMainLooper()).post {
            // savedDetails is set before the state change, so an observer reacting to SAVED can
            // already read it.
            savedDetails = details
            _state.value = State.SAVED
        }
    }

    override fun onSaveCircuitFailure() {
        Handler(Looper.getMainLooper()).post { _state.value = State.FAILED }
    }

    fun clearFailed() {
        _state.value = State.INITIAL
    }

    class Factory(val details: CircuitDetails) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return modelClass.getConstructor(CircuitDetails::class.java).newInstance(details)
        }
    }

    enum class State {
        INITIAL, SAVING, SAVED, FAILED
    }
}

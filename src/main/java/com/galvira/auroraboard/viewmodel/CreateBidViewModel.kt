/*
 * Does for a bid what CreateAscentViewModel does for an ascent. Its fields are seeded from
 * BidSeeds through a reflective Factory. save() validates a BidDetails and runs
 * AllServices.saveBid on a background thread, and the callbacks post SAVED or FAILED to the main
 * looper. No field here is nullable, so save() needs no null checks before building the details.
 */
package com.galvira.auroraboard.viewmodel

import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.galvira.auroraboard.model.BidDetails
import com.galvira.auroraboard.model.BidSeeds
import com.galvira.auroraboard.model.Climb
import com.galvira.auroraboard.remote.SaveBidCallbacks
import com.galvira.auroraboard.service.AllServices

import java.util.Date

class CreateBidViewModel(
    val uuid: String,
    val climb: Climb,
    var angle: Int,
    val isMirror: Boolean,
    var bidCount: Int,
    val userID: Int,
    var comment: String,
    var climbedAt: Date
) : ViewModel(), SaveBidCallbacks {

    class Factory(val seedData: BidSeeds) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Needs a public constructor on the requested class that takes a single BidSeeds;
            // otherwise reflection throws.
            val ctor = modelClass.getConstructor(BidSeeds::class.java)
            return ctor.newInstance(seedData)
        }
    }

    constructor(seeds: BidSeeds) : this(
        seeds.uuid,
        seeds.climb,
        seeds.angle,
        seeds.isMirror,
        seeds.bidCount,
        seeds.userID,
        seeds.comment,
        seeds.climbedAt,
    )

    enum class State {
        INITIAL, SAVING, SAVED, FAILED
    }

    private val _state: MutableLiveData<State> = MutableLiveData(State.INITIAL)
    val state: LiveData<State> = _state

    /**
     * Values 1 through 100 inclusive, computed once on first use.
     */
    val bidCounts: List<Int> by lazy { (1..100).toList() }

    fun clearFailed() {
        _state.value = State.INITIAL
    }

    fun save() {
        // Stops a duplicate save while one is running; it holds only because the check and the
        // SAVING write both happen on the main thread.
        if (_state.value == State.SAVING) {
            Log.d("<AuroraBoard>", "<CreateBidViewModel><save> END Already saving. Bailing out.")
            return

        }

        val bidDetails = BidDetails(
            uuid = uuid,
            userID = userID,
            climbUUID = climb.uuid,
            angle = angle,
            isMirror = isMirror,
            bidCount = bidCount,
            comment = comment,
            climbedAt = climbedAt
        )
        val errors = AllServices.validateBidDetails(bidDetails)
        // A failed validation reports FAILED at once, and saveBid is never called.
        if (errors.size > 0) {
            _state.value = State.FAILED
            return
        }

        _state.value = State.SAVING
        Thread {
            AllServices.saveBid(bidDetails, this)
        }.start()
    }

    override fun onSaveBidSuccess(details: BidDetails) {
        // The callback can arrive off the main thread, and LiveData.value must be set on it, so
        // the update is posted to the main looper.
        Handler(Looper.getMainLooper()).post {
            _state.value = State.SAVED
        }
    }

    override fun onSaveBidFailure() {
        Handler(Looper.getMainLooper()).post {
            _state.value = State.FAILED
        }
    }
}

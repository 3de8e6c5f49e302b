/*
 * Holds the editable fields of one ascent of a climb and saves them off the main thread, reporting
 * progress through an observable State. The Factory builds the view model by reflection from an
 * AscentSeeds bundle, which the secondary constructor unpacks into the primary one. save() skips
 * if already SAVING, requires quality and difficulty, and validates the assembled AscentDetails.
 * It then sets SAVING and passes the details to AllServices.saveAscent on a new thread, with
 * itself as the callback. The callbacks post SAVED or FAILED back to the main looper, and
 * clearFailed returns the state to INITIAL.
 */
package com.galvira.auroraboard.viewmodel

import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.galvira.auroraboard.model.AscentDetails
import com.galvira.auroraboard.model.AscentSavable
import com.galvira.auroraboard.model.AscentSeeds
import com.galvira.auroraboard.model.Climb
import com.galvira.auroraboard.remote.SaveAscentCallbacks
import com.galvira.auroraboard.service.AllServices

import java.util.Date

class CreateAscentViewModel(
    val uuid: String,
    val climb: Climb,
    var angle: Int,
    val isMirror: Boolean,
    val userID: Int,
    var attemptId: Int,
    var bidCount: Int,
    quality: Int?,
    difficulty: Int?,
    var isBenchmark: Boolean,
    var comment: String,
    var climbedAt: Date
) : ViewModel(), AscentSavable, SaveAscentCallbacks {

    class Factory(val seedData: AscentSeeds) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // getConstructor throws if the requested class has no public constructor taking
            // exactly one AscentSeeds, so this factory only fits classes built like this one.
            val ctor = modelClass.getConstructor(AscentSeeds::class.java)
            return ctor.newInstance(seedData)
        }
    }

    constructor(seeds: AscentSeeds) : this(
        seeds.uuid,
        seeds.climb,
        seeds.angle,
        seeds.isMirror,
        seeds.userID,
        seeds.attemptId,
        seeds.bidCount,
        seeds.quality,
        seeds.difficulty,
        seeds.isBenchmark,
        seeds.comment,
        seeds.climbedAt
    )

    enum class State {
        INITIAL, SAVING, SAVED, FAILED
    }

    /**
     * Backing fields start from the nullable constructor arguments, and save() refuses to run
     * while either of them is still null.
     */
    private var _quality: Int? = quality
    private var _difficulty: Int? = difficulty

    override var quality: Int?
        get() = _quality
        set(value) {
            _quality = value
        }

    override var difficulty: Int?
        get() = _difficulty
        set(value) {
            _difficulty = value
        }

    private val _state: MutableLiveData<State> = MutableLiveData(State.INITIAL)
    val state: LiveData<State> = _state

    /**
     * Gives the choices 1 through 100 inclusive, built on first access and then reused.
     */
    val bidCounts: List<Int> by lazy { (1..100).toList() }

    fun clearFailed() {
        _state.value = State.INITIAL
    }

    fun save() {
        // Stops a second call from starting a duplicate save while one is in flight; it relies on
        // save() being called on the main thread, the same thread the state writes happen on.
        if (_state.value == State.SAVING) {
            Log.d("<AuroraBoard>", "<CreateAscentViewModel><save> END Already saving. Bailing out.")
            return
        }

        // Copied into locals so the smart-cast non-null values go into AscentDetails even though
        // the properties are mutable.
        val quality = quality ?: run {
            Log.d("<AuroraBoard>", "<CreateAscentViewModel><save> END Quality is null. Bailing out.")
            return
        }

        val difficulty = difficulty ?: run {
            Log.d("<AuroraBoard>", "<CreateAscentViewModel><save> END Difficulty is null. Bailing out.")
            return
        }

        val ascentDetails = AscentDetails(
            uuid = uuid,
            climbUUID = climb.uuid,
            angle = angle,
            isMirror = isMirror,
            userID = userID,
            attemptID = attemptId,
            bidCount = bidCount,
            quality = quality,
            difficulty = difficulty,
            isBenchmark = isBenchmark,
            comment = comment,
            climbedAt = climbedAt
        )
        val errors = AllServices.validateAscentDetails(ascentDetails)
        // Any validation error goes straight to FAILED without calling saveAscent, and the error
        // list itself is not kept.
        if (errors.size > 0) {
            _state.value = State.FAILED
            return
        }

        _state.value = State.SAVING
        // The thread captures this view model as the callback target, so the callbacks below may
        // run on that worker thread.
        Thread {
            AllServices.saveAscent(ascentDetails, this)
        }.start()

    }

    override fun onSaveAscentSuccess(details: AscentDetails) {
        // MutableLiveData.value may only be set on the main thread, so the update is posted to the
        // main looper rather than set directly.
        Handler(Looper.getMainLooper()).post {
            _state.value = State.SAVED
        }
    }

    override fun onSaveAscentFailure() {
        Handler(Looper.getMainLooper()).post {
            _state.value = State.FAILED
        }
    }
}

/*
 * Holds a profile screen's state: it starts with the passed profile as its only list item, fetches
 * a fresh profile on a background thread through AllServices, and flattens the result into an
 * ordered item list. Follow changes take the same path. Service callbacks are posted to the main
 * looper before they touch the items or the state LiveData, so observers see rebuilt items when
 * LOADED arrives. A load and a follow save never overlap, because each refuses to start while
 * either is in progress.
 */
package com.galvira.auroraboard.controller

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.Follow
import com.galvira.auroraboard.model.Profile
import com.galvira.auroraboard.model.ProfileCircuit
import com.galvira.auroraboard.model.ProfileExhibitsItem
import com.galvira.auroraboard.model.ProfileItem
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.remote.ReadProfileCallbacks
import com.galvira.auroraboard.remote.SaveFollowCallbacks
import com.galvira.auroraboard.service.AllServices

class ProfileViewModel(profile: Profile): ViewModel(), ReadProfileCallbacks, SaveFollowCallbacks {

    val profile get() = _profile
    val items get() = _items

    /**
     * True once any read callback has run, even a failed one, or before that if the passed profile
     * already has a non-null isVerified.
     */
    val showAvatar get() = _profile.isVerified != null || hasLoaded
    var requiresDataLoad = true



    /**
     * Sets LOADED from any state, so after NOT_FOUND or LOAD_FAILED the items stay as they were
     * before the failed call.
     */
    fun clearError() {
        _state.value = State.LOADED
    }

    fun load() {
        Log.d("<AuroraBoard>", "<ProfileViewModel><load> BEGIN")
        val state = this._state.value
        // Refuses while a read or a follow save is in flight, since both write the same state and
        // item list.
        if (state == State.LOADING || state == State.SAVING_FOLLOW) { return }
        this._state.value = State.LOADING
        // Uses the id of the current profile, which an earlier load may have replaced; the answer
        // arrives through one of the onReadProfile callbacks.
        Thread { AllServices.readProfile(this.profile.id,this)}.start()

        Log.d("<AuroraBoard>", "<ProfileViewModel><load> END")
        return
    }


    //internal
    val state: LiveData<State> get() = _state
    private val _state = MutableLiveData(State.INITIAL)
    var hasLoaded = false
        private set
    private var _profile = profile
    private var _items: List<ProfileItem> = listOf()



    /**
     * Builds the list in a fixed order: profile, logbook and beta links when present, then per
     * wall a title, the wall and, if the session user may view recent exhibits and the wall has a
     * serial number, an exhibits item, then a circuits title and the circuits when there are any.
     * Example: a logbook, two walls with one qualifying for exhibits, and three circuits give
     * 1+1+3+2+1+3 = 11 items.
     */
    private fun setData(profile: Profile) {
        _profile = profile
        val data = ArrayList<ProfileItem>()
        data.add(profile)
        val logbook = profile.logbook
        if (logbook != null) {
            data.add(logbook)
        }
        if (profile.betaLinks != null) {
            data.add(profile.betaLinks)
        }
        val walls: List<Wall>? = profile.walls
        if (walls != null) {
            for (wall in walls) {
                data.add(SectionTitleString(wall.name))
                data.add(wall)
                if (AllServices.canSessionUser("view_recent_exhibits") && wall.serialNumber != null) {
                    data.add(ProfileExhibitsItem(wall))
                }
            }
        }
        val circuits: List<ProfileCircuit>? = profile.circuits
        if (circuits != null && circuits.size > 0) {
            data.add(SectionTitleID(R.string.Circuits))
            data.addAll(circuits)
        }
        _items = data
    }


    override fun onReadProfileSuccess(profile: Profile) {
        Log.d("<AuroraBoard>", "<ProfileViewModel><onReadProfileSuccess> BEGIN")
        // setValue must run on the main thread, and posting setData with it means the items are
        // rebuilt before LOADED is delivered.
        Handler(Looper.getMainLooper()).post(Runnable {
            hasLoaded = true
            setData(profile)
            _state.setValue(State.LOADED)
        })
    }

    override fun onReadProfileNotFound() {
        Log.d("<AuroraBoard>", "<ProfileViewModel><onReadProfileNotFound> BEGIN")
        Handler(Looper.getMainLooper()).post(Runnable {
            hasLoaded = true
            _state.setValue(State.NOT_FOUND)
        })
    }

    override fun onReadProfileFailure() {
        Log.d("<AuroraBoard>", "<ProfileViewModel><onReadProfileFailure> BEGIN")
        Handler(Looper.getMainLooper()).post(Runnable {
            hasLoaded = true
            _state.setValue(State.LOAD_FAILED)
        })
    }

    fun saveFollow(followeeID: Int, followerID: Int, state: Follow.State) {
        Log.d("<AuroraBoard>", "<ProfileViewModel><saveFollow> BEGIN")
        val currentState = this._state.value
        // Named currentState because the parameter called state shadows the public state property;
        // same guard as load.
        if (currentState == ProfileViewModel.State.LOADING || currentState == ProfileViewModel.State.SAVING_FOLLOW) { return }
        this._state.value = ProfileViewModel.State.SAVING_FOLLOW
        Thread { AllServices.saveFollow(followeeID, followerID, state,this) }.start()
        Log.d("<AuroraBoard>", "<ProfileViewModel><saveFollow> END")
        return
    }

    override fun onSaveFollowSuccess(follow: Follow) {
        Log.d("<AuroraBoard>", "<ProfileViewModel><onSaveFollowSuccess> BEGIN")
        Handler(Looper.getMainLooper()).post(Runnable {
            // On failure the items are left untouched; only success rebuilds them with the saved
            // follow's state.
            setData(_profile.newWithFolloweeState(follow.state))
            _state.setValue(ProfileViewModel.State.LOADED)
        })
    }

    override fun onSaveFollowFailure() {
        Log.d("<AuroraBoard>", "<ProfileViewModel><onSaveFollowFailure> BEGIN")
        Handler(Looper.getMainLooper()).post(Runnable {
            _state.setValue(ProfileViewModel.State.SAVE_FOLLOW_FAILED)
        })
    }

    class Factory constructor(val profile: Profile) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Needs a public constructor taking exactly one Profile; getConstructor throws
            // NoSuchMethodException otherwise.
            return modelClass.getConstructor(Profile::class.java).newInstance(profile)
        }
    }

    /**
     * Runs after the property initializers above, replacing the empty list so the passed profile
     * shows before any load.
     */
    init {
        _items = listOf(profile)
    }

    enum class State {
        INITIAL,
        LOADING,
        LOADED,
        NOT_FOUND,
        LOAD_FAILED,
        SAVING_FOLLOW,
        SAVE_FOLLOW_FAILED
    }
}

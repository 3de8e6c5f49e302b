/*
 * Holds an editable copy of one profile's fields for an edit screen and reports save progress
 * through a LiveData state. Each field starts from the given profile, with a per-field default
 * where the profile value is null. isDirty compares the current fields with the untouched
 * reference using the same defaults. save() packs the fields into ProfileDetails, adding
 * GymDetails only for a gym profile, and hands them to AllServices.saveProfile on a new thread.
 * The callback methods post the outcome back to the main looper as SAVED, INVALID with errors, or
 * FAILED.
 */
package com.galvira.auroraboard.controller

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.model.AvatarAction
import com.galvira.auroraboard.model.AvatarDoNotChange
import com.galvira.auroraboard.model.GymDetails
import com.galvira.auroraboard.model.Profile
import com.galvira.auroraboard.model.ProfileDetails
import com.galvira.auroraboard.model.ProfileValidationErrors
import com.galvira.auroraboard.remote.SaveProfileCallbacks
import com.galvira.auroraboard.service.AllServices

/**
 * The view model receives the save outcome itself, because save passes this to the service as the
 * SaveProfileCallbacks.
 */
internal class EditProfileViewModel(profile: Profile): ViewModel(), SaveProfileCallbacks {

    /**
     * INITIAL holds before any save and after clearFailed; SAVING holds while a request is in
     * flight; SAVED also forces isDirty to false; INVALID comes with validationErrors filled in.
     */
    enum class State {
        INITIAL,
        SAVING,
        SAVED,
        INVALID,
        FAILED,
    }

    /**
     * LiveData setValue must run on the main thread, which is why the callbacks post their state
     * changes through a main-looper Handler.
     */
    private val _state = MutableLiveData(State.INITIAL)
    val state: LiveData<State> = _state

    /**
     * The profile as it was loaded. It is never edited; it serves as the baseline for isDirty and
     * supplies the id sent with each save.
     */
    val reference = profile
    /**
     * Fixed at construction, this flag decides whether save sends gym details at all.
     */
    val isGym = profile.gym != null

    var avatarAction: AvatarAction = AvatarDoNotChange()
        set(value) {
            field = value
            // Clear avatar errors for the new avatar; other fields keep their errors.
            validationErrors = ProfileValidationErrors(
                validationErrors.name,
                validationErrors.emailAddress,
                emptyList(),
                validationErrors.instagramUsername,
                validationErrors.gym,
            )
        }
    /**
     * Reset at the start of each save, replaced by the validation callback, and losing only its
     * avatar part when avatarAction is set.
     */
    var validationErrors = ProfileValidationErrors()
        private set

    /**
     * A null profile value is replaced by the same default that isDirty falls back to, so an
     * untouched field always compares equal.
     */
    var name = profile.name ?: nameDefault
    var emailAddress = profile.emailAddress ?: emailAddressDefault
    var instagramUsername = profile.instagramUsername ?: instagramUsernameDefault
    var isPublic = profile.isPublic ?: isPublicDefault

    /**
     * Without a gym, every gym field starts at its default. isDirty still counts edits to these
     * fields, although save leaves them out.
     */
    var gymAddress1 = profile.gym?.address1 ?: gymAddress1Default
    var gymAddress2 = profile.gym?.address2 ?: gymAddress2Default
    var gymCity = profile.gym?.city ?: gymCityDefault
    var gymProvince = profile.gym?.province ?: gymProvinceDefault
    var gymCountry = profile.gym?.country ?: gymCountryDefault
    var gymPostalCode = profile.gym?.postalCode ?: gymPostalCodeDefault
    var gymPhoneNumber = profile.gym?.phoneNumber ?: gymPhoneNumberDefault
    var gymEmailAddress = profile.gym?.emailAddress ?: gymEmailAddressDefault
    var gymHomepageURL = profile.gym?.homepageURL ?: gymHomepageURLDefault
    var gymLatitude = profile.gym?.latitudeAsString ?: gymLatitudeDefault
    var gymLongitude = profile.gym?.longitudeAsString ?: gymLongitudeDefault


    /**
     * Once a save succeeds, this stays false until the state leaves SAVED, even if fields change
     * afterwards.
     */
    val isDirty: Boolean
        get() {
            if (_state.value == State.SAVED) {
                return false
            }

            // Changing avatar counts as dirty change.
            if (avatarAction !is AvatarDoNotChange) {
                return true
            }

            // Example: if reference.name is null and name still equals nameDefault, both sides are
            // nameDefault and the check falls through.
            if ((reference.name ?: nameDefault) != name) {
                return true
            }
            if ((reference.emailAddress ?: emailAddressDefault) != emailAddress) {
                return true
            }
            if ((reference.instagramUsername ?: instagramUsernameDefault) != instagramUsername) {
                return true
            }
            if ((reference.isPublic ?: isPublicDefault) != isPublic) {
                return true
            }

            if ((reference.gym?.address1 ?: gymAddress1Default) != gymAddress1) {
                return true
            }
            if ((reference.gym?.address2 ?: gymAddress2Default) != gymAddress2) {
                return true
            }
            if ((reference.gym?.city ?: gymCityDefault) != gymCity) {
                return true
            }
            if ((reference.gym?.province ?: gymProvinceDefault) != gymProvince) {
                return true
            }
            if ((reference.gym?.country ?: gymCountryDefault) != gymCountry) {
                return true
            }
            if ((reference.gym?.postalCode ?: gymPostalCodeDefault) != gymPostalCode) {
                return true
            }
            if ((reference.gym?.phoneNumber ?: gymPhoneNumberDefault) != gymPhoneNumber) {
                return true
            }
            if ((reference.gym?.emailAddress ?: gymEmailAddressDefault) != gymEmailAddress) {
                return true
            }
            if ((reference.gym?.homepageURL ?: gymHomepageURLDefault) != gymHomepageURL) {
                return true
            }
            if ((reference.gym?.latitudeAsString ?: gymLatitudeDefault) != gymLatitude) {
                return true
            }
            if ((reference.gym?.longitudeAsString ?: gymLongitudeDefault) != gymLongitude) {
                return true
            }
            // No field differs from the baseline and the avatar is left unchanged.
            return false
        }


    fun save() {
        Log.d("<AuroraBoard>", "<ProfileViewModel><save> BEGIN")

        // A second save while one is in flight returns here without starting another thread.
        if (_state.value == State.SAVING) {
            return
        }

        // Errors from the previous attempt are dropped before the new request.
        validationErrors = ProfileValidationErrors()
        // SAVING is set on the calling thread before the worker starts, so the guard above sees it
        // at once. This also means save must be called on the main thread.
        _state.value = State.SAVING

        // Latitude and longitude travel as the edited strings.
        val gymDetails = if (isGym) {
            GymDetails(
                reference.id,
                gymAddress1,
                gymAddress2,
                gymCity,
                gymProvince,
                gymCountry,
                gymPostalCode,
                gymPhoneNumber,
                gymEmailAddress,
                gymHomepageURL,
                gymLatitude,
                gymLongitude,
            )
        }
        else {
            null
        }

        // The details take the field values as they are now, so later edits do not alter the
        // request in flight.
        val profileDetails = ProfileDetails(
            reference.id,
            avatarAction,
            name,
            emailAddress,
            instagramUsername,
            isPublic,
            gymDetails,
        )

        // The service call runs off the main thread, and its callbacks arrive on that worker
        // thread.
        Thread {
            AllServices.saveProfile(profileDetails, this)
        }.start()

        Log.d("<AuroraBoard>", "<ProfileViewModel><save> END")
    }

    override fun onSaveProfileSuccess() {
        Log.d("<AuroraBoard>", "<ProfileViewModel><onSaveProfileSuccess> BEGIN")

        Handler(Looper.getMainLooper()).post {
            _state.value = State.SAVED
        }
    }

    override fun onSaveProfileValidationErrors(errors: ProfileValidationErrors) {
        Log.d("<AuroraBoard>", "<ProfileViewModel><onSaveProfileValidationErrors> BEGIN")

        Handler(Looper.getMainLooper()).post {
            // Errors are stored before the state change, so observers reacting to INVALID read the
            // new errors.
            this.validationErrors = errors
            _state.value = State.INVALID
        }
    }

    override fun onSaveProfileFailure() {
        Log.d("<AuroraBoard>", "<ProfileViewModel><onSaveProfileFailure> BEGIN")

        Handler(Looper.getMainLooper()).post {
            _state.value = State.FAILED
        }
    }

    /**
     * This sets INITIAL whatever the current state is.
     */
    fun clearFailed() {
        _state.value = State.INITIAL
    }


    class Factory(val profile: Profile): ViewModelProvider.Factory {
        override fun <T: ViewModel> create(modelClass: Class<T>): T {
            // The view model is built by reflection. The requested class must have a public
            // constructor taking a Profile, or getConstructor throws.
            return modelClass.getConstructor(Profile::class.java)
                .newInstance(profile)
        }
    }

}

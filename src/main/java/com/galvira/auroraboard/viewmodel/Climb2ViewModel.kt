/*
 * Declares what a climb screen can ask of its view model. It can step through and jump between
 * climbs by UUID, toggle mirroring and track climbs that are added, removed or reloaded. It can
 * also watch changed and warning values through observers tied to a lifecycle owner.
 */
package com.galvira.auroraboard.viewmodel

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import com.galvira.auroraboard.model.Climb
import com.galvira.auroraboard.model.Wall

/**
 * Every member is abstract, so all behavior, including what each Boolean result means, comes only
 * from implementing classes.
 */
interface Climb2ViewModel {
    /*
    Operations with the wall.
     */
    val selectedClimbUUID: String?
    fun getWall2(climb: Climb): Wall?
    val mirrored: Boolean

    fun selectNextClimb(): Boolean
    fun selectPreviousClimb(): Boolean
    fun selectFirstClimb()
    fun selectLastClimb()

    fun isNextClimb(): Boolean
    fun isPreviousClimb(): Boolean
    fun goToClimb(climbUUID: String): Boolean

    fun canReconfigureWall(): Boolean

    fun toggleMirrored()

    fun addNewlySetClimb(climbUUID: String)
    fun removeClimb(uuid: String)
    fun reloadClimb(uuid: String)

    /*
    State of things while on this activity.
     */
    fun observeChanged(owner: LifecycleOwner, observer: Observer<Boolean>)
    fun clearChanged()

    /**
     * The observer's type is String?, so a null value can be delivered to it.
     */
    fun observeWarning(owner: LifecycleOwner, observer: Observer<String?>)
    fun clearWarning(): Unit


    /*
    Validation of the Set Button.
     */
    fun canSetClimb(): Boolean


    /*
    Updates to Current Climb.
     */
    fun toggleTag(entityUUID: String, name: String)
}

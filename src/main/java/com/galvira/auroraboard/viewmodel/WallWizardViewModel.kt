/*
 * Declares the contract for a wall-creation wizard view model. init takes an optional existing
 * wall UUID, a BuildWall operation and a map of strings. The screen steps through pages with
 * previous and next, and their enabled flags and the current page can be both observed and read
 * directly. Setters collect the wall's name, hold sets, layout and product, angle, serial number,
 * adjustability and size. createWall submits them, and success and per-field error messages arrive
 * through observers that each have a clear call.
 */
package com.galvira.auroraboard.viewmodel

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import com.galvira.auroraboard.bizop.BuildWall

import java.util.HashMap

interface WallWizardViewModel {
    fun init(wallUUID: String?, buildWall: BuildWall, stringResources: HashMap<String, String>)

    fun observeState(owner: LifecycleOwner, observer: Observer<WallWizardState>)

    fun observePreviousEnabled(owner: LifecycleOwner, observer: Observer<Boolean>)
    fun getPreviousEnabled(): Boolean
    fun observeNextEnabled(owner: LifecycleOwner, observer: Observer<Boolean>)
    fun getNextEnabled(): Boolean

    fun previous(): Boolean
    fun next(): Boolean

    fun observePagerCurrent(owner: LifecycleOwner, observer: Observer<WallWizardScreen>)
    fun getPagerCurrent(): WallWizardScreen

    fun setName(name: String)
    fun getName(): String?

    fun getHoldSetIds(): Set<Int>
    fun setHoldSetIds(holdSetIds: Set<Int>)

    fun getLayoutId(): Int?
    fun getProductId(): Int?
    fun setLayoutId(layoutId: Int, productId: Int)
    fun clearLayoutId()

    fun getAngle(): Int?
    fun setAngle(angle: Int?)

    fun setSerialNumber(serialNumber: String)
    fun getSerialNumber(): String?

    fun setIsAdjustable(isAdjustable: Boolean)
    fun getIsAdjustable(): Boolean?

    fun setProductSizeId(productSizeId: Int?)
    fun getProductSizeId(): Int?

    fun setNextEnabled(nextEnabled: Boolean)

    fun createWall()
    fun observeCreatedWall(owner: LifecycleOwner, observer: Observer<Boolean>)

    fun observeNameErrorMessage(owner: LifecycleOwner, observer: Observer<String?>)
    fun clearNameErrorMessage()

    fun observeSerialNumberErrorMessage(owner: LifecycleOwner, observer: Observer<String?>)
    fun clearSerialNumberErrorMessage()

    fun observeUnexpectedErrorMessage(owner: LifecycleOwner, observer: Observer<String?>)
    fun clearUnexpectedErrorMessage()
}

/*
 * Holds the beta links of one climb, read from AllServices the first time betaLinks is used and
 * kept for the ViewModel's lifetime.
 */
package com.galvira.auroraboard.controller

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.galvira.auroraboard.model.BetaLink
import com.galvira.auroraboard.service.AllServices

/**
 * A climb's beta links, read once; the angle goes into the suggested caption.
 */
class BetaLinksViewModel(val climbUUID: String, val angle: Int) : ViewModel() {

    class Factory(val climbUUID: String, val angle: Int) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Reflection needs a constructor taking (String, int), which matches this class's own
            // constructor.
            return modelClass.getConstructor(String::class.java, Int::class.java).newInstance(climbUUID, angle)
        }
    }

    /**
     * Read once, on whichever thread first touches it.
     */
    val betaLinks: List<BetaLink> by lazy { AllServices.readBetaLinks(climbUUID) }
}

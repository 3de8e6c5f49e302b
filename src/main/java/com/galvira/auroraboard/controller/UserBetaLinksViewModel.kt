/*
 * Keeps the beta-links screen's arguments and lazily loads that user's links once per ViewModel
 * instance. The links are looked up by the Instagram name rather than by the user ID.
 */
package com.galvira.auroraboard.controller

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.model.BetaLink
import com.galvira.auroraboard.service.AllServices

class UserBetaLinksViewModel(
    val userID: Int,
    val username: String,
    val isVerified: Boolean,
    val instagramUsername: String?
) : ViewModel() {

    class Factory(
        val userID: Int,
        val username: String,
        val isVerified: Boolean,
        val instagramUsername: String?
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Int::class.java and Boolean::class.java resolve to the primitive JVM types, which
            // matches the signature of this class's constructor.
            return modelClass.getConstructor(Int::class.java, String::class.java, Boolean::class.java, String::class.java).newInstance(userID, username, isVerified, instagramUsername)
        }
    }

    val betaLinks: List<BetaLink> by lazy { AllServices.readUserBetaLinks(instagramUsername) }

}

/*
 * Packs the one required navigation argument, the ViewModelCache key of the wall's climbs view
 * model, into a Bundle and reads it back.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import androidx.navigation.NavArgs

data class WallClimbsMasterFragmentArgs(
  val viewModelCacheKey: String
) : NavArgs {
  fun toBundle(): Bundle {
    val bundle = Bundle()
    // This key string must match the one read by fromBundle and by WallClimbsViewModelDelegate.
    bundle.putString("viewModelCacheKey", this.viewModelCacheKey)
    return bundle
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): WallClimbsMasterFragmentArgs {
      bundle.setClassLoader(WallClimbsMasterFragmentArgs::class.java.getClassLoader())
      // An absent key or a null value throws IllegalArgumentException instead of giving an args
      // object.
      if (!bundle.containsKey("viewModelCacheKey")) {
        throw IllegalArgumentException("Required argument \"viewModelCacheKey\" is missing and does not have an android:defaultValue")
      }
      val __viewModelCacheKey = bundle.getString("viewModelCacheKey") ?: throw IllegalArgumentException("Argument \"viewModelCacheKey\" is marked as non-null but was passed a null value.")
      return WallClimbsMasterFragmentArgs(__viewModelCacheKey)
    }
  }
}

/*
 * Carries the profile screen's Profile argument, stored as a Serializable under "profile", to and
 * from a Bundle.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import androidx.navigation.NavArgs
import com.galvira.auroraboard.model.Profile

data class ProfileFragmentArgs(
  val profile: Profile
) : NavArgs {
  fun toBundle(): Bundle {
    val bundle = Bundle()
    bundle.putSerializable("profile", this.profile)
    return bundle
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): ProfileFragmentArgs {
      // Setting the class loader lets the Profile be deserialised with this app's classes.
      bundle.setClassLoader(ProfileFragmentArgs::class.java.getClassLoader())
      if (!bundle.containsKey("profile")) {
        throw IllegalArgumentException("Required argument \"profile\" is missing and does not have an android:defaultValue")
      }
      val __profile = bundle.getSerializable("profile") ?: throw IllegalArgumentException("Argument \"profile\" is marked as non-null but was passed a null value.")
      // A value of another type under "profile" makes this cast throw ClassCastException.
      return ProfileFragmentArgs(__profile as Profile)
    }
  }
}

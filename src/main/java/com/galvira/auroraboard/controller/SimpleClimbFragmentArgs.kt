/*
 * Carries the one required navigation argument, climbUUID, to and from a Bundle under that same
 * key.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import androidx.navigation.NavArgs

data class SimpleClimbFragmentArgs(
  val climbUUID: String
) : NavArgs {
  fun toBundle(): Bundle {
    val bundle = Bundle()
    bundle.putString("climbUUID", this.climbUUID)
    return bundle
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): SimpleClimbFragmentArgs {
      // The class loader is set before any value is read from the bundle.
      bundle.setClassLoader(SimpleClimbFragmentArgs::class.java.getClassLoader())
      // A missing key and a present null value both throw IllegalArgumentException, so a built
      // instance always holds a non-null climbUUID.
      if (!bundle.containsKey("climbUUID")) {
        throw IllegalArgumentException("Required argument \"climbUUID\" is missing and does not have an android:defaultValue")
      }
      val __climbUUID = bundle.getString("climbUUID") ?: throw IllegalArgumentException("Argument \"climbUUID\" is marked as non-null but was passed a null value.")
      return SimpleClimbFragmentArgs(__climbUUID)
    }
  }
}

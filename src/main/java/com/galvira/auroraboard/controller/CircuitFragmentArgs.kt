/*
 * Carries the single required circuit uuid between navigation destinations in a Bundle, and reads
 * it back, rejecting a Bundle that lacks it.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import androidx.navigation.NavArgs

data class CircuitFragmentArgs(
  val circuitUUID: String
) : NavArgs {
  /**
   * Writes under the key "circuitUUID", the same key fromBundle reads.
   */
  fun toBundle(): Bundle {
    val bundle = Bundle()
    bundle.putString("circuitUUID", this.circuitUUID)
    return bundle
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): CircuitFragmentArgs {
      // Lets the Bundle resolve classes through this app's class loader.
      bundle.setClassLoader(CircuitFragmentArgs::class.java.getClassLoader())
      // A missing key fails here, since the argument has no default.
      if (!bundle.containsKey("circuitUUID")) {
        throw IllegalArgumentException("Required argument \"circuitUUID\" is missing and does not have an android:defaultValue")
      }
      // Present but null also fails, since the field is non-null.
      val __circuitUUID = bundle.getString("circuitUUID") ?: throw IllegalArgumentException("Argument \"circuitUUID\" is marked as non-null but was passed a null value.")
      return CircuitFragmentArgs(__circuitUUID)
    }
  }
}

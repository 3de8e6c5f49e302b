/*
 * Carries the logbook detail screen's one argument, the user id, to and from a Bundle under the
 * key "userID".
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import androidx.navigation.NavArgs

data class LogbookDetailFragmentArgs(
  val userID: Int
) : NavArgs {
  fun toBundle(): Bundle {
    val bundle = Bundle()
    bundle.putInt("userID", this.userID)
    return bundle
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): LogbookDetailFragmentArgs {
      bundle.setClassLoader(LogbookDetailFragmentArgs::class.java.getClassLoader())
      // getInt alone would return 0 for a missing key, so presence is checked first and a missing
      // id throws.
      if (!bundle.containsKey("userID")) {
        throw IllegalArgumentException("Required argument \"userID\" is missing and does not have an android:defaultValue")
      }
      val __userID = bundle.getInt("userID")
      return LogbookDetailFragmentArgs(__userID)
    }
  }
}

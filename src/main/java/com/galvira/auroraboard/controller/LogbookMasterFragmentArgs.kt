/*
 * Carries the logbook list screen's arguments (user id, username and verified flag) to and from a
 * Bundle; fromBundle demands all three keys, and LogbookViewModelDelegate calls it only when
 * "username" is present.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import androidx.navigation.NavArgs

data class LogbookMasterFragmentArgs(
  val userID: Int,
  val username: String,
  val isVerified: Boolean
) : NavArgs {
  fun toBundle(): Bundle {
    val bundle = Bundle()
    bundle.putInt("userID", this.userID)
    bundle.putString("username", this.username)
    bundle.putBoolean("isVerified", this.isVerified)
    return bundle
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): LogbookMasterFragmentArgs {
      bundle.setClassLoader(LogbookMasterFragmentArgs::class.java.getClassLoader())
      if (!bundle.containsKey("userID")) {
        throw IllegalArgumentException("Required argument \"userID\" is missing and does not have an android:defaultValue")
      }
      val __userID = bundle.getInt("userID")
      if (!bundle.containsKey("username")) {
        throw IllegalArgumentException("Required argument \"username\" is missing and does not have an android:defaultValue")
      }
      // The key can be present yet hold null, so the value is checked again; either case throws
      // IllegalArgumentException.
      val __username = bundle.getString("username") ?: throw IllegalArgumentException("Argument \"username\" is marked as non-null but was passed a null value.")
      // getBoolean would give false for a missing key, which is why presence is checked before
      // reading.
      if (!bundle.containsKey("isVerified")) {
        throw IllegalArgumentException("Required argument \"isVerified\" is missing and does not have an android:defaultValue")
      }
      val __isVerified = bundle.getBoolean("isVerified")
      return LogbookMasterFragmentArgs(__userID, __username, __isVerified)
    }
  }
}

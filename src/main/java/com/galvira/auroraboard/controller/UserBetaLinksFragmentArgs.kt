/*
 * Carries the four arguments of the user beta-links screen to and from a Bundle, under the same
 * keys that the fragment reads back. toBundle writes each value under its own name. fromBundle
 * reverses that and throws IllegalArgumentException at the first key that is missing.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import androidx.navigation.NavArgs

data class UserBetaLinksFragmentArgs(
  val userID: Int,
  val username: String,
  val isVerified: Boolean,
  val instagramUsername: String?
) : NavArgs {
  fun toBundle(): Bundle {
    val bundle = Bundle()
    bundle.putInt("userID", this.userID)
    bundle.putString("username", this.username)
    bundle.putBoolean("isVerified", this.isVerified)
    bundle.putString("instagramUsername", this.instagramUsername)
    return bundle
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): UserBetaLinksFragmentArgs {
      // Sets the class loader on the bundle before any value is read.
      bundle.setClassLoader(UserBetaLinksFragmentArgs::class.java.getClassLoader())
      val __userID : Int
      if (bundle.containsKey("userID")) {
        __userID = bundle.getInt("userID")
      } else {
        throw IllegalArgumentException("Required argument \"userID\" is missing and does not have an android:defaultValue")
      }
      // Declared nullable so that the check below can reject a stored null before it reaches the
      // non-null constructor parameter.
      val __username : String?
      if (bundle.containsKey("username")) {
        __username = bundle.getString("username")
        if (__username == null) {
          throw IllegalArgumentException("Argument \"username\" is marked as non-null but was passed a null value.")}
      } else {
        throw IllegalArgumentException("Required argument \"username\" is missing and does not have an android:defaultValue")
      }
      val __isVerified : Boolean
      if (bundle.containsKey("isVerified")) {
        __isVerified = bundle.getBoolean("isVerified")
      } else {
        throw IllegalArgumentException("Required argument \"isVerified\" is missing and does not have an android:defaultValue")
      }
      // The key itself must be present, but its value may be null, so a bundle from toBundle with
      // no Instagram name still passes.
      val __instagramUsername : String?
      if (bundle.containsKey("instagramUsername")) {
        __instagramUsername = bundle.getString("instagramUsername")
      } else {
        throw IllegalArgumentException("Required argument \"instagramUsername\" is missing and does not have an android:defaultValue")
      }
      return UserBetaLinksFragmentArgs(__userID, __username, __isVerified, __instagramUsername)
    }
  }
}

/*
 * Carries the four arguments of the follows screen through a Bundle: toBundle writes them under
 * fixed keys and fromBundle reads them back, checking that each one is present.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import androidx.navigation.NavArgs

data class FollowsFragmentArgs(
  val type: FollowsType,
  val userID: Int,
  val username: String,
  val isVerified: Boolean
) : NavArgs {
  fun toBundle(): Bundle {
    val bundle = Bundle()
    bundle.putSerializable("type", this.type)
    bundle.putInt("userID", this.userID)
    bundle.putString("username", this.username)
    bundle.putBoolean("isVerified", this.isVerified)
    return bundle
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): FollowsFragmentArgs {
      // Sets the class loader used to rebuild the Serializable type value from the bundle.
      bundle.setClassLoader(FollowsFragmentArgs::class.java.getClassLoader())
      if (!bundle.containsKey("type")) {
        throw IllegalArgumentException("Required argument \"type\" is missing and does not have an android:defaultValue")
      }
      // For the object values a present key holding null is also rejected; getInt and getBoolean
      // cannot return null, so for them only presence is checked.
      val __type = bundle.getSerializable("type") ?: throw IllegalArgumentException("Argument \"type\" is marked as non-null but was passed a null value.")
      if (!bundle.containsKey("userID")) {
        throw IllegalArgumentException("Required argument \"userID\" is missing and does not have an android:defaultValue")
      }
      val __userID = bundle.getInt("userID")
      if (!bundle.containsKey("username")) {
        throw IllegalArgumentException("Required argument \"username\" is missing and does not have an android:defaultValue")
      }
      val __username = bundle.getString("username") ?: throw IllegalArgumentException("Argument \"username\" is marked as non-null but was passed a null value.")
      if (!bundle.containsKey("isVerified")) {
        throw IllegalArgumentException("Required argument \"isVerified\" is missing and does not have an android:defaultValue")
      }
      val __isVerified = bundle.getBoolean("isVerified")
      // The cast throws ClassCastException if "type" held some other Serializable.
      return FollowsFragmentArgs(__type as FollowsType, __userID, __username, __isVerified)
    }
  }
}

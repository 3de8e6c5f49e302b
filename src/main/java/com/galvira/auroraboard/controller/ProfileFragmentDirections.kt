/*
 * Builds NavDirections for the actions leaving the profile screen. Actions without arguments use
 * ActionOnlyNavDirections, and the others are private data classes that write their fields into a
 * Bundle. The Bundle keys are the field names, which the receiving screens' argument parsing has
 * to match.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.Wall
import java.io.Serializable

class ProfileFragmentDirections private constructor() {
  private data class FollowsAction(
    val type: FollowsType,
    val userID: Int,
    val username: String,
    val isVerified: Boolean
  ) : NavDirections {
    override fun getActionId(): Int = R.id.follows_action

    @Suppress("CAST_NEVER_SUCCEEDS")
    override fun getArguments(): Bundle {
      val result = Bundle()
      // The type is stored as Parcelable or as Serializable depending on which interface
      // FollowsType implements, checked at runtime; a class implementing neither throws when the
      // arguments are built.
      if (Parcelable::class.java.isAssignableFrom(FollowsType::class.java)) {
        result.putParcelable("type", this.type as Parcelable)
      } else if (Serializable::class.java.isAssignableFrom(FollowsType::class.java)) {
        result.putSerializable("type", this.type as Serializable)
      } else {
        throw UnsupportedOperationException(FollowsType::class.java.name +
            " must implement Parcelable or Serializable or must be an Enum.")
      }
      result.putInt("userID", this.userID)
      result.putString("username", this.username)
      result.putBoolean("isVerified", this.isVerified)
      return result
    }
  }

  private data class ExhibitsAction(
    val wall: Wall
  ) : NavDirections {
    override fun getActionId(): Int = R.id.exhibits_action

    @Suppress("CAST_NEVER_SUCCEEDS")
    override fun getArguments(): Bundle {
      val result = Bundle()
      // The wall is handled with the same runtime check as FollowsType, so Wall must implement
      // Parcelable or Serializable.
      if (Parcelable::class.java.isAssignableFrom(Wall::class.java)) {
        result.putParcelable("wall", this.wall as Parcelable)
      } else if (Serializable::class.java.isAssignableFrom(Wall::class.java)) {
        result.putSerializable("wall", this.wall as Serializable)
      } else {
        throw UnsupportedOperationException(Wall::class.java.name +
            " must implement Parcelable or Serializable or must be an Enum.")
      }
      return result
    }
  }

  private data class BetaLinksAction(
    val userID: Int,
    val username: String,
    val isVerified: Boolean,
    val instagramUsername: String?
  ) : NavDirections {
    override fun getActionId(): Int = R.id.beta_links_action

    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putInt("userID", this.userID)
      result.putString("username", this.username)
      result.putBoolean("isVerified", this.isVerified)
      // A null instagramUsername is stored as a null string under its key rather than being left
      // out.
      result.putString("instagramUsername", this.instagramUsername)
      return result
    }
  }

  companion object {
    /**
     * These actions carry no arguments, so any arguments the destinations need must be supplied
     * another way.
     */
    fun logbookAction(): NavDirections =
        ActionOnlyNavDirections(R.id.logbook_action)

    fun followsAction(
      type: FollowsType,
      userID: Int,
      username: String,
      isVerified: Boolean
    ): NavDirections = FollowsAction(type, userID, username, isVerified)

    fun circuitAction(): NavDirections =
        ActionOnlyNavDirections(R.id.circuit_action)

    fun wallClimbsAction(): NavDirections =
        ActionOnlyNavDirections(R.id.wall_climbs_action)

    fun exhibitsAction(wall: Wall): NavDirections = ExhibitsAction(wall)

    fun betaLinksAction(
      userID: Int,
      username: String,
      isVerified: Boolean,
      instagramUsername: String?
    ): NavDirections = BetaLinksAction(userID, username, isVerified, instagramUsername)
  }
}

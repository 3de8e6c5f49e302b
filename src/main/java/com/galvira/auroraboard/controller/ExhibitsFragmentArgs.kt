/*
 * Carries the single required navigation argument, a Wall, to and from a Bundle under the key
 * "wall". toBundle picks Parcelable or Serializable storage by checking at run time which
 * interface Wall implements. fromBundle reads the value back and throws when the key is missing,
 * the value is null, or Wall implements neither interface.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.galvira.auroraboard.model.Wall
import java.io.Serializable

data class ExhibitsFragmentArgs(
    val wall: Wall
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        // Parcelable wins when Wall implements both.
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

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): ExhibitsFragmentArgs {
            // Setting the class loader lets the Bundle find the Wall class when it unpacks the
            // stored value.
            bundle.classLoader = ExhibitsFragmentArgs::class.java.classLoader
            val __wall : Wall?
            if (bundle.containsKey("wall")) {
                if (Parcelable::class.java.isAssignableFrom(Wall::class.java) ||
                    Serializable::class.java.isAssignableFrom(Wall::class.java)) {
                    // A value of another type under the key fails this cast with
                    // ClassCastException.
                    __wall = bundle.get("wall") as Wall?
                } else {
                    throw UnsupportedOperationException(Wall::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
                // A key present with a null value is rejected, like a missing key.
                if (__wall == null) {
                    throw IllegalArgumentException("Argument \"wall\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"wall\" is missing and does not have an android:defaultValue")
            }
            return ExhibitsFragmentArgs(__wall)
        }
    }
}

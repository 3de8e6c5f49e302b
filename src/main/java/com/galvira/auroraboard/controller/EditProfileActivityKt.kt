@file:JvmName("EditProfileActivityKt")

package com.galvira.auroraboard.controller

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.exifinterface.media.ExifInterface

import com.galvira.auroraboard.model.ServerValidationError

internal const val EXTRA_PROFILE = "com.galvira.decoyboard.profile"

internal const val MENU_SAVE = 1
internal const val MENU_CLEAR_AVATAR = 2
internal const val MENU_TAKE_AVATAR = 3
internal const val MENU_CHOOSE_AVATAR = 4

internal const val REQUEST_TAKE_AVATAR = 1
internal const val REQUEST_CHOOSE_AVATAR = 2

internal const val nameDefault = ""
internal const val instagramUsernameDefault = ""
internal const val emailAddressDefault = ""
internal const val isPublicDefault = true
internal const val gymEmailAddressDefault = ""
internal const val gymHomepageURLDefault = ""
internal const val gymAddress1Default = ""
internal const val gymAddress2Default = ""
internal const val gymCityDefault = ""
internal const val gymProvinceDefault = ""
internal const val gymPostalCodeDefault = ""
internal const val gymCountryDefault = ""
internal const val gymLatitudeDefault = ""
internal const val gymLongitudeDefault = ""
internal const val gymPhoneNumberDefault = ""

/**
 * Each error becomes one message, in order and with duplicates kept. An empty list gives an empty
 * list.
 */
internal fun translateServerValidationErrors(errors: List<ServerValidationError>): List<String> =
	errors.fold(
		ArrayList<String>(),
		{ result, error ->
			result.add(
				when (error) {
					ServerValidationError.REQUIRED -> "Required."
					ServerValidationError.TOO_LONG -> "Too long."
					ServerValidationError.TOO_LARGE -> "Too large."
					ServerValidationError.OUT_OF_RANGE -> "Out of range."
					ServerValidationError.INVALID -> "Invalid."
					ServerValidationError.UNKNOWN -> "Unknown error."
				}
			)
			result
		}
	)

internal fun displayValidationErrors(validationErrors: List<ServerValidationError>,
									 errorLabel: TextView) {

	// With no errors the label is hidden and emptied, so stale messages never show.
	if (validationErrors.count() > 0) {
		errorLabel.text =
			translateServerValidationErrors(validationErrors).joinToString(", ")
		errorLabel.visibility = View.VISIBLE
	} else {
		errorLabel.visibility = View.GONE
		errorLabel.text = ""
	}
}

/*
	Convenience function for loading and potentially rotating a bitmap from a Uri according
	to that stored in its EXIF data.
 */
fun loadBitmap(context: Context, uri: Uri): Bitmap? {

	Log.d("<AuroraBoard>", "<loadBitmap> BEGIN")

	val inputStream = context.contentResolver.openInputStream(uri)
	// A provider that returns no stream yields null rather than a bitmap.
	if (inputStream == null) {
		Log.d("<AuroraBoard>", "<loadBitmap> END Input stream is null. Bailing out!")
		return null
	}
	val bm = inputStream.use { BitmapFactory.decodeStream(it) }

	// decoding used up the first stream, so the EXIF data is read from a fresh one
	val orientation = context.contentResolver.openInputStream(uri)?.use {
		ExifInterface(it).getAttributeInt(
			ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
		)
	} ?: ExifInterface.ORIENTATION_NORMAL
	val matrix = Matrix()
	when (orientation) {

		ExifInterface.ORIENTATION_NORMAL -> {
			// The decoded bitmap is returned as is, with no copy made.
			return bm
		}

		ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> {
			matrix.setScale(-1f, 1f)
		}

		ExifInterface.ORIENTATION_ROTATE_180 -> {
			matrix.setRotate(180f)
		}

		ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
			// Rotating 180° and then mirroring horizontally equals a vertical flip.
			matrix.setRotate(180f)
			matrix.postScale(-1f, 1f)
		}

		ExifInterface.ORIENTATION_TRANSPOSE -> {
			// Transpose is a 90° rotation followed by a horizontal mirror.
			matrix.setRotate(90f)
			matrix.postScale(-1f, 1f)
		}

		ExifInterface.ORIENTATION_ROTATE_90 -> {
			matrix.setRotate(90f)
		}

		ExifInterface.ORIENTATION_TRANSVERSE -> {
			// -90° is the same as 270°, so this is transverse: 270° plus a mirror.
			matrix.setRotate(-90f)
			matrix.postScale(-1f, 1f)
		}

		ExifInterface.ORIENTATION_ROTATE_270 -> {
			matrix.setRotate(-90f)
		}

		else -> {
			return bm
		}
	}

	try {
		val result = Bitmap.createBitmap(bm, 0, 0, bm.width, bm.height, matrix, true)
		// The source is recycled only after the transformed copy exists. On any failure it is
		// returned intact.
		bm.recycle()
		Log.d("<AuroraBoard>", "<rotateImageIfRequired> END")
		return result
	} catch (i: IllegalArgumentException) {
		Log.d("<AuroraBoard>", "<rotateImageIfRequired> END Will return unmanipulated image. IllegalArgumentException: $i")
		return bm
	} catch (i: OutOfMemoryError) {
		Log.d("<AuroraBoard>", "<rotateImageIfRequired> END Will return unmanipulated image. OutOfMemoryError: $i")
		return bm
	} catch (t: Throwable) {
		Log.d("<AuroraBoard>", "<rotateImageIfRequired> END Will return unmanipulated image. Throwable: $t")
		return bm
	}
}

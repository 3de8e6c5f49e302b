package com.galvira.auroraboard.model

import android.graphics.Bitmap

/**
 * resizedImage is the image center-cropped to a square and scaled to the size that is sent.
 */
class AvatarUpload(val image: Bitmap) : AvatarAction {
    val resizedImage: Bitmap = resizeAvatar(image, 512, 512)
}

/**
 * Center-crops to a square on the shorter side, then scales. For 400x300, x starts at 200-150=50
 * and the crop is 300x300. Output is stretched if width differs from height.
 */
internal fun resizeAvatar(image: Bitmap, width: Int, height: Int): Bitmap {
    val croppedImage = if (image.width >= image.height) {
        Bitmap.createBitmap(
            image, image.width / 2 - image.height / 2, 0, image.height, image.height
        )
    } else {
        Bitmap.createBitmap(
            image, 0, image.height / 2 - image.width / 2, image.width, image.width
        )
    }
    return Bitmap.createScaledBitmap(croppedImage, width, height, true)
}

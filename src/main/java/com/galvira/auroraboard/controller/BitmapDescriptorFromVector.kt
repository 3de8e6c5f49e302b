/*
 * Rasterises a drawable resource into a square bitmap for use as a map marker icon.
 */
package com.galvira.auroraboard.controller

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory

/**
 * Draws the drawable into a size x size bitmap for a map marker icon.
 */
fun bitmapDescriptorFromVector(context: Context, @DrawableRes id: Int, size: Int): BitmapDescriptor {
    // Throws if the id resolves to no drawable.
    val drawable = ContextCompat.getDrawable(context, id)!!
    // The drawable is stretched to fill the whole size by size square.
    drawable.setBounds(0, 0, size, size)
    // ARGB_8888 keeps the drawable's transparency around the shape.
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    drawable.draw(Canvas(bitmap))
    return BitmapDescriptorFactory.fromBitmap(bitmap)
}

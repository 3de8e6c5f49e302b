package com.galvira.auroraboard.view

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.util.Log
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import com.galvira.auroraboard.R
import com.galvira.auroraboard.service.AllServices

/**
 * A user's avatar: the image stored on the server under a path, a bitmap picked on
 * the device, or the plain placeholder when there is none.
 */
class AvatarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    init {
        scaleType = ScaleType.CENTER_CROP
        setImageResource(R.drawable.ic_profile)
    }

    /** Shows the server's image at path; a null path shows the placeholder. */
    fun load(path: String?) {
        Log.d("<AuroraBoard>", "<AvatarView><load> path: $path")
        if (path == null) {
            clear()
            return
        }
        Glide.with(this).load(AllServices.avatarURL(path)).placeholder(R.drawable.ic_profile).into(this)
    }

    fun display(bitmap: Bitmap) {
        Glide.with(this).clear(this)
        setImageBitmap(bitmap)
    }

    fun clear() {
        Glide.with(this).clear(this)
        setImageResource(R.drawable.ic_profile)
    }
}

/*
 * The same holder is bound twice in a row: first with a thumbnail file, then without one. After
 * about 3 s of main-looper idling, the image view must not hold a decoded bitmap. This shows that
 * a load started by the first binding is never applied after the row was rebound.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.LayoutInflater
import android.widget.ImageView
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.BetaLink
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** A beta link row that RecyclerView reuses. */
@RunWith(RobolectricTestRunner::class)
class BetaLinkViewHolderTest {
    @Test
    fun aRowReboundWhileItsThumbnailLoadsNeverShowsTheOldThumbnail() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val row = LayoutInflater.from(activity).inflate(R.layout.beta_link, null)
        activity.setContentView(row)
        shadowOf(Looper.getMainLooper()).idle()
        val thumbnail = File.createTempFile("thumbnail", ".png")
        // An 8×8 PNG gives the first binding a real file to decode.
        thumbnail.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val listener = object : OnBetaLinkClickedListener { override fun onThumbnailClicked(betaLink: BetaLink) {} }
        val holder = BetaLinkViewHolder(row)

        holder.setBetaLink(BetaLink("c1", "https://l/1", null, 40, thumbnail.path, true, "2026-01-01"), listener, activity)
        holder.setBetaLink(BetaLink("c1", "https://l/2", null, 40, null, true, "2026-01-01"), listener, activity)
        // Thirty rounds of 100 ms sleep and idle give background decoding time to post its result
        // to the main thread.
        repeat(30) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertFalse(row.findViewById<ImageView>(R.id.beta_link_thumbnail).drawable is BitmapDrawable)
    }
}

/*
 * Binds one beta link row in a recycler list: a source logo chosen from the link text, an optional
 * angle label, and a thumbnail loaded through Glide with a progress spinner shown until the load
 * ends. The holder keeps the bound link and listener in fields, so its single thumbnail click
 * handler, set up once in init, reports whichever link was bound last. setBetaLink must run before
 * a click does anything, since both fields start null.
 */
package com.galvira.auroraboard.controller

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.BetaLink
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

open class BetaLinkViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Null until setBetaLink runs. The click handler reads it at click time, so a recycled row
     * reports its current link.
     */
    private var link: BetaLink? = null

    private var listener: OnBetaLinkClickedListener? = null

    init {

        // Set up once per holder, not once per bind, so rebinding never stacks click listeners.
        itemView.findViewById<View>(R.id.beta_link_thumbnail_wrapper).setOnClickListener {

            link?.let {

                this.listener?.onThumbnailClicked(it)

            }

        }

    }

    fun setBetaLink(betaLink: BetaLink, listener: OnBetaLinkClickedListener, context: Context) {

        this.link = betaLink

        this.listener = listener

        val progressBar = itemView.findViewById<ProgressBar>(R.id.progress_bar)

        val imageView = itemView.findViewById<ImageView>(R.id.beta_link_thumbnail)

        val angleView = itemView.findViewById<TextView>(R.id.beta_link_angle)

        val imageSourceLogo = itemView.findViewById<ImageView>(R.id.beta_link_source_logo)

        // The checks run in order and the first match wins, so a link containing two of these
        // hosts gets the first one's logo. Any other link hides the logo, so a recycled row does
        // not keep an old one.
        if (betaLink.link.contains("instagram.com")) {

            imageSourceLogo.setImageResource(R.drawable.ic_instagram_white)

            imageSourceLogo.visibility = View.VISIBLE

        } else if (betaLink.link.contains("tiktok.com")) {

            imageSourceLogo.setImageResource(R.drawable.ic_tiktok_white)

            imageSourceLogo.visibility = View.VISIBLE

        } else if (betaLink.link.contains("kayaclimb.com")) {

            imageSourceLogo.setImageResource(R.drawable.ic_kaya_white)

            imageSourceLogo.visibility = View.VISIBLE

        } else {

            imageSourceLogo.visibility = View.GONE

        }

        // A non-null angle of 40 shows "40°". A null angle hides the label and empties its text.
        betaLink.angle?.let {

            angleView.text = "$it°"

            angleView.visibility = View.VISIBLE

        } ?: run {

            angleView.visibility = View.GONE

            angleView.text = ""


        }

        betaLink.thumbnail?.let {

            progressBar.visibility = View.VISIBLE

            // Blanks the recycled row's old image so it is not shown while the new thumbnail
            // loads.
            imageView.setImageResource(android.R.color.transparent)

            Glide
                    .with(context)
                    .load(it)
                    .listener(object : RequestListener<Drawable> {

                        // Only the spinner is hidden here. Returning false leaves Glide to handle
                        // the failure on the target itself.
                        override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: Target<Drawable>?,
                                isFirstResource: Boolean
                        ): Boolean {

                            progressBar.visibility = View.GONE

                            return false

                        }

                        // Returning false lets Glide put the drawable into the image view itself.
                        // This callback only hides the spinner.
                        override fun onResourceReady(
                                resource: Drawable?,
                                model: Any?,
                                target: Target<Drawable>?,
                                dataSource: DataSource?,
                                isFirstResource: Boolean
                        ): Boolean {

                            progressBar.visibility = View.GONE


                            return false

                        }

                    }).into(imageView)

        } ?: run {

            progressBar.visibility = View.GONE

            // With no thumbnail the row is blanked and the spinner hidden, and no load is started.
            // An earlier link's load still running in this reused row is cancelled first.
            Glide.with(context).clear(imageView)
            imageView.setImageResource(android.R.color.transparent)

            return

        }

    }


}

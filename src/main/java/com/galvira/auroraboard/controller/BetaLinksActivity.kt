/*
 * Shows the beta links for one climb at one angle as a three-column grid below a full-width
 * header. The header offers a suggested caption and a button that opens Instagram. The climb UUID
 * and angle travel as intent extras built by startIntent, and the view model is created lazily
 * from them the first time the adapter or the caption needs it. The adapter puts the header at
 * position 0 and shifts each link down by one. Link rows report thumbnail clicks back to this
 * activity, which opens the link with a view intent.
 */
package com.galvira.auroraboard.controller

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.BetaLink
import com.galvira.auroraboard.service.AllServices

class BetaLinksActivity: AppCompatActivity(), OnBetaLinkClickedListener {

    companion object {

        /**
         * Stores the climb UUID and angle under the extra keys that climbUUID and angle read back.
         * The angle is stored as an Int, so the cast in angle succeeds.
         */
        fun startIntent(climbUUID: String, angle: Int): Intent {

            val intent = Intent()

            intent.setClassName("com.galvira.decoyboard", BetaLinksActivity::class.java.canonicalName!!)

            intent.putExtra(EXTRA_CLIMB_UUID, climbUUID)

            intent.putExtra(EXTRA_ANGLE, angle)

            return intent

        }

        private fun climbUUID(intent: Intent): String {

            // A missing extra, or one that is not a String, throws instead of returning null, so
            // the view model is never built without a UUID.
            return intent.getSerializableExtra(EXTRA_CLIMB_UUID) as? String
                    ?: throw NullPointerException("<BetaLinksActivity> No climb UUID in intent extras.")

        }

        private fun angle(intent: Intent): Int {

            return intent.getSerializableExtra(EXTRA_ANGLE) as? Int
                    ?: throw NullPointerException("<BetaLinksActivity> No angle in intent extras.")

        }

    }

    /**
     * Lazy, so the intent is read only when the view model is first used. The factory passes the
     * UUID and angle to the view model, and the provider returns the same instance for this
     * activity.
     */
    private val viewModel by lazy {

        val climbUUID = climbUUID(intent)
        val angle = angle(intent)

        val factory = BetaLinksViewModel.Factory(climbUUID, angle)

        val provider = ViewModelProvider(this, factory)

        provider.get(BetaLinksViewModel::class.java)

    }

    /**
     * Computed once, on first use. If no climb summary is found the caption is empty. Otherwise
     * the template's CLIMB_NAME and ANGLE markers are replaced, so angle 40 becomes "40°".
     */
    private val suggestedCaption  by lazy {

        val climb = AllServices.readClimbSummary(viewModel.climbUUID) ?: return@lazy ""

        return@lazy getString(R.string.beta_links_caption_template)

                .replace("CLIMB_NAME",  climb.name)

                .replace("ANGLE", "${viewModel.angle}°")

    }

    private val adapter = Adapter()

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        setContentView(R.layout.activity_beta_links)

        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)

        // Position 0 spans all three columns and every link takes one column, so links sit three
        // to a row under the header.
        val spanCount = 3

        val layoutManager = GridLayoutManager(this, spanCount)

        // The header takes up a whole row.
        val spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {

            override fun getSpanSize(position: Int): Int {

                return if (position == 0) spanCount else 1

            }

        }

        layoutManager.spanSizeLookup = spanSizeLookup

        recyclerView.layoutManager = layoutManager

        recyclerView.adapter = adapter

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {

            android.R.id.home -> {

                onHomeClicked()

                true

            }

            else -> {

                super.onOptionsItemSelected(item)

            }

        }

    }

    private fun onHomeClicked() {

        finish()

    }

    override fun onThumbnailClicked(betaLink: BetaLink) {

        val uri = Uri.parse(betaLink.link)

        val intent = Intent(Intent.ACTION_VIEW, uri)

        startActivity(intent)

    }

    private fun onLaunchInstagramButtonClicked() {

        // Copies the suggested caption to the clipboard first, so it is there whether or not
        // Instagram opens.
        getSystemService(Context.CLIPBOARD_SERVICE)?.let {

            if (it is ClipboardManager) {

                val clipData = ClipData.newPlainText("Instagram Caption", suggestedCaption)

                it.setPrimaryClip(clipData)

            }

        }

        // A null launch intent means the Instagram package cannot be launched, so an alert is
        // shown instead.
        val intent = packageManager?.getLaunchIntentForPackage("com.instagram.android")

        if (intent == null) {

            AlertDialog.Builder(this).create().also {

                it.setTitle(getString(R.string.Alert))

                it.setMessage(getString(R.string.instagram_not_installed))

                it.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.Close), DialogInterface.OnClickListener { dialogInterface, _ ->

                    dialogInterface.dismiss()

                })

            }.show()

        } else {

            startActivity(intent)

        }

    }

    /**
     * Holds only the header view. Its text and button are set when it is created, since there is
     * one header and nothing to rebind.
     */
    private inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount(): Int {

            // Adds one row for the header, so an empty list still shows the header.
            return viewModel.betaLinks.size + 1

        }

        /**
         * Only position 0 is the header. Every other position is a link row.
         */
        override fun getItemViewType(position: Int): Int {

            return when (position) {

                0 -> {

                    HOLDER_HEADER

                }

                else -> {

                    HOLDER_LINK

                }

            }

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

            return when (viewType) {

                HOLDER_HEADER -> {

                    val layout = R.layout.beta_links_header

                    val context = parent.context

                    val inflater = LayoutInflater.from(context)

                    val view = inflater.inflate(layout, parent, false)

                    val suggestedCaption = view.findViewById<TextView>(R.id.suggested_caption)

                    // Reading the caption here starts the lazy view model and the summary lookup
                    // when the header is first inflated.
                    suggestedCaption.text = this@BetaLinksActivity.suggestedCaption

                    val launchInstagramButton = view.findViewById<Button>(R.id.launch_instagram_button)

                    launchInstagramButton.setOnClickListener {

                        onLaunchInstagramButtonClicked()

                    }

                    HeaderViewHolder(view)

                }

                HOLDER_LINK -> {

                    val layout = R.layout.beta_link

                    val context = parent.context

                    val inflater = LayoutInflater.from(context)

                    val view = inflater.inflate(layout, parent, false)

                    BetaLinkViewHolder(view)

                }

                else -> {

                    // Reached only for a view type other than the two that getItemViewType
                    // returns.
                    throw RuntimeException("BetaLinksActivity: Adaptor: onCreateViewHolder: There is no type that matches the type ${viewType}.")

                }

            }

        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {

            // The header holder matches no branch, so binding position 0 does nothing.
            when (viewHolder) {

                is BetaLinkViewHolder -> {

                    // Position 1 maps to link 0. The bounds check skips any position outside the
                    // list rather than indexing past it.
                    val linkPosition = position - 1

                    if (linkPosition < 0 || linkPosition >= viewModel.betaLinks.size) {

                        return

                    }

                    val betaLink = viewModel.betaLinks[linkPosition]

                    val listener = this@BetaLinksActivity

                    val context = this@BetaLinksActivity

                    viewHolder.setBetaLink(betaLink, listener, context)

                    // A long press reports the video.
                    viewHolder.itemView.findViewById<View>(R.id.beta_link_thumbnail_wrapper).setOnLongClickListener {
                        showReportBetaLinkDialog(context, betaLink)
                        true
                    }

                }

            }

        }

    }

}

/**
 * View type ids returned by getItemViewType and matched in onCreateViewHolder.
 */
internal const val HOLDER_HEADER = 0

internal const val HOLDER_LINK = 1

/**
 * Keys shared by startIntent and the extra readers in the companion object.
 */
internal const val EXTRA_CLIMB_UUID = "com.galvira.decoyboard.climbUUID"

internal const val EXTRA_ANGLE = "com.galvira.decoyboard.angle"

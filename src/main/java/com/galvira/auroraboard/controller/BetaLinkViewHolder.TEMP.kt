// TEMP-STUB(issue 10)
package com.galvira.auroraboard.controller

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.model.BetaLink

open class BetaLinkViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun setBetaLink(betaLink: BetaLink, listener: OnBetaLinkClickedListener, context: Context) {}
}

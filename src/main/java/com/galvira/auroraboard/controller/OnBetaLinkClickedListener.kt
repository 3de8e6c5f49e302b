package com.galvira.auroraboard.controller

import com.galvira.auroraboard.model.BetaLink

/**
 * Callback interface whose one method receives the BetaLink of a clicked thumbnail.
 */
interface OnBetaLinkClickedListener {
    fun onThumbnailClicked(betaLink: BetaLink)
}

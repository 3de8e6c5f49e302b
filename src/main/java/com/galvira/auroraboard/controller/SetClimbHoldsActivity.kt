package com.galvira.auroraboard.controller

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

/**
 * The hold editor: sets a new climb or edits a draft held by a SetClimbViewModel in ViewModelCache.
 * Returns the saved climb's uuid in the extra "climbUUID".
 */
class SetClimbHoldsActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_CACHE_KEY = "com.galvira.decoyboard.cacheKey"

        fun newStartIntent(context: Context?, cacheKey: String): Intent {
            val intent = Intent()
            intent.setClassName("com.galvira.decoyboard", SetClimbHoldsActivity::class.java.canonicalName!!)
            intent.putExtra(EXTRA_CACHE_KEY, cacheKey)
            return intent
        }
    }
}

package com.galvira.auroraboard.controller

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import com.galvira.auroraboard.model.BidSeeds

private const val EXTRA_BID_SEEDS = "com.galvira.decoyboard.bidSeeds"

/**
 * Hosts CreateBidFragment, which sets its own toolbar (theme without an action bar). Up
 * closes the screen; the fragment sets RESULT_OK when the bid is saved.
 */
class CreateBidActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        val seeds = intent.getSerializableExtra(EXTRA_BID_SEEDS) as BidSeeds
        return CreateBidFragment.newInstance(seeds)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        fun newStartIntent(context: Context?, seeds: BidSeeds): Intent {
            val intent = Intent()
            intent.setClassName("com.galvira.decoyboard", CreateBidActivity::class.java.canonicalName!!)
            intent.putExtra(EXTRA_BID_SEEDS, seeds)
            return intent
        }
    }
}

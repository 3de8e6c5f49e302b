package com.galvira.auroraboard.controller

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import com.galvira.auroraboard.model.AscentSeeds

private const val EXTRA_ASCENT_SEEDS = "com.galvira.decoyboard.ascentSeeds"

/**
 * Hosts CreateAscentFragment, which sets its own toolbar (theme without an action bar). Up
 * closes the screen; the fragment sets RESULT_OK when the ascent is saved.
 */
class CreateAscentActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        val seeds = intent.getSerializableExtra(EXTRA_ASCENT_SEEDS) as AscentSeeds
        return CreateAscentFragment.newInstance(seeds)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        fun newStartIntent(context: Context?, seeds: AscentSeeds): Intent {
            val intent = Intent()
            intent.setClassName("com.galvira.decoyboard", CreateAscentActivity::class.java.canonicalName!!)
            intent.putExtra(EXTRA_ASCENT_SEEDS, seeds)
            return intent
        }
    }
}

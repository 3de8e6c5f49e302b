package com.galvira.auroraboard.controller

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.galvira.auroraboard.R

/**
 * Hosts SearchFragment for the wall's climbs whose view model is cached under the key; the fragment
 * sets RESULT_OK and finishes this activity on Up.
 */
class SearchActivity : SingleFragmentActivity() {

    companion object {
        private const val EXTRA_VIEW_MODEL_CACHE_KEY = "com.galvira.decoyboard.viewModelCacheKey"

        fun newStartIntent(context: Context, viewModelCacheKey: String): Intent {
            return Intent().setClassName("com.galvira.decoyboard", SearchActivity::class.java.canonicalName!!)
                .putExtra(EXTRA_VIEW_MODEL_CACHE_KEY, viewModelCacheKey)
        }
    }

    override fun createFragment(): Fragment {
        return SearchFragment.newInstance(intent.getStringExtra(EXTRA_VIEW_MODEL_CACHE_KEY)!!)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.search_screen_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }
}

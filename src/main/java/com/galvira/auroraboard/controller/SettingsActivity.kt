/*
 * Hosts the settings fragment in a single-fragment activity and shows an up arrow in the action
 * bar. Tapping that arrow simply finishes the activity rather than navigating to a parent screen.
 * The companion builds an intent that names this activity by an explicit package and class name,
 * not from a caller's context.
 */
package com.galvira.auroraboard.controller

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.fragment.app.Fragment

class SettingsActivity : SingleFragmentActivity() {

    companion object {
        fun startIntent(): Intent {
            return Intent().apply {
                setClassName("com.galvira.decoyboard", SettingsActivity::class.java.canonicalName.toString())
            }
        }
    }

    override fun createFragment(): Fragment {
        return SettingsFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Consumes only the home (up) item; every other menu item falls through to the default
     * handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            onHomeClicked()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    private fun onHomeClicked() {
        finish()
    }
}

/*
 * Hosts the wall wizard in a single fragment: create mode when no wall UUID is passed, edit mode
 * otherwise. The Up button first lets the wizard step back and only then closes the activity.
 * Finishing the wizard sets RESULT_OK.
 */
package com.galvira.auroraboard.controller

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.fragment.app.Fragment
import com.galvira.auroraboard.R

open class WallWizardActivity : SingleFragmentActivity(), WallWizardHost {

    private var wallUUID : String? = null

    companion object {
        /**
         * Targets the activity by a fixed package name and class name. A null UUID is stored as a
         * null extra and read back as create mode.
         */
        fun startIntent(wallUUID: String? /* null to create a new wall */): Intent {
            val intent = Intent()
            intent.setClassName("com.galvira.decoyboard", WallWizardActivity::class.java.canonicalName.toString())
            intent.putExtra("wallUUID", wallUUID)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The field and the title are both set before super.onCreate runs.
        val wallUUID = intent.getSerializableExtra("wallUUID") as? String
        if (wallUUID == null) {
            title = getString(R.string.create_wall)
        } else {
            this.wallUUID = wallUUID
            title = getString(R.string.edit_wall)
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        super.onCreate(savedInstanceState)
    }

    override fun createFragment(): Fragment {
        return WallWizardFragment.newInstance(wallUUID)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                val fragment = getFragment()
                // When previous() returns true the wizard has moved back a step, so the activity
                // stays open.
                if (fragment is WallWizardFragment && fragment.previous()) {
                    return true
                }
                onCancelClicked()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun onCancelClicked() {
        finish()
    }

    override fun createWallCompleted() {
        setResult(RESULT_OK, Intent())
        finish()
    }



}

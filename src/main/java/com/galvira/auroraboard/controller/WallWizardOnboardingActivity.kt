package com.galvira.auroraboard.controller

import android.content.Context
import android.content.Intent

/**
 * The wall wizard for a person's first wall; once it is saved, home opens in its place.
 */
class WallWizardOnboardingActivity : WallWizardActivity() {

    companion object {
        fun newStartIntent(context: Context): Intent {
            val intent = Intent()
            intent.setClassName("com.galvira.decoyboard", WallWizardOnboardingActivity::class.java.canonicalName!!)
            return intent
        }
    }

    override fun createWallCompleted() {
        startActivity(Intent(this, Home2Activity::class.java))
        finishAffinity()
    }
}

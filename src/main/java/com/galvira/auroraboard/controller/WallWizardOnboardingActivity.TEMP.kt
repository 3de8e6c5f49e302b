// TEMP-STUB(issue 9)
package com.galvira.auroraboard.controller

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

class WallWizardOnboardingActivity : AppCompatActivity() {
    companion object {
        fun newStartIntent(context: Context): Intent = Intent().apply {
            setClassName("com.galvira.decoyboard", WallWizardOnboardingActivity::class.java.canonicalName!!)
        }
    }
}

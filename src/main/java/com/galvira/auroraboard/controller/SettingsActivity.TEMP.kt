// TEMP-STUB(issue 8)
package com.galvira.auroraboard.controller

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

class SettingsActivity : AppCompatActivity() {
    companion object {
        fun startIntent(): Intent = Intent().setClassName("com.galvira.decoyboard", SettingsActivity::class.java.canonicalName!!)
    }
}

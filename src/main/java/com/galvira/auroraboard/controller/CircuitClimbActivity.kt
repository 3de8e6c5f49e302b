package com.galvira.auroraboard.controller

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

/**
 * Puts a climb into the session user's circuits or takes it out of them.
 */
class CircuitClimbActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_CLIMB_UUID = "com.galvira.decoyboard.climbUUID"

        fun startIntent(climbUUID: String): Intent {
            val intent = Intent()
            intent.setClassName("com.galvira.decoyboard", CircuitClimbActivity::class.java.canonicalName!!)
            intent.putExtra(EXTRA_CLIMB_UUID, climbUUID)
            return intent
        }
    }
}

package com.galvira.auroraboard.controller

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.galvira.auroraboard.model.ClimbType

class ReportClimbActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_CLIMB_UUID = "com.galvira.decoyboard.climbUUID"
        private const val EXTRA_CLIMB_TYPE = "com.galvira.decoyboard.climbType"

        fun startIntent(climbUUID: String, type: ClimbType): Intent {
            val intent = Intent()
            intent.setClassName("com.galvira.decoyboard", ReportClimbActivity::class.java.canonicalName!!)
            intent.putExtra(EXTRA_CLIMB_UUID, climbUUID)
            intent.putExtra(EXTRA_CLIMB_TYPE, type)
            return intent
        }
    }
}

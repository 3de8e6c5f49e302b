// TEMP-STUB(issue 13)
package com.galvira.auroraboard.controller

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

class CircuitClimbActivity : AppCompatActivity() {
    companion object {
        fun startIntent(climbUUID: String): Intent = TODO()
    }
}

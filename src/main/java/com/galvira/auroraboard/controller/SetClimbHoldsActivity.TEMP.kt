// TEMP-STUB(issue 13)
package com.galvira.auroraboard.controller

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

class SetClimbHoldsActivity : AppCompatActivity() {
    companion object {
        fun newStartIntent(context: Context?, cacheKey: String): Intent = TODO()
    }
}

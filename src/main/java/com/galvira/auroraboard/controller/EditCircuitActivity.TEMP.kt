// TEMP-STUB(issue 13)
package com.galvira.auroraboard.controller

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.galvira.auroraboard.model.CircuitDetails

class EditCircuitActivity : AppCompatActivity() {
    companion object {
        fun startIntent(titleRes: Int, label: CircuitDetails): Intent = Intent().setClassName("com.galvira.decoyboard", EditCircuitActivity::class.java.canonicalName!!)
    }
}

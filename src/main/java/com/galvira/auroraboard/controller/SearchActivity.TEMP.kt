// TEMP-STUB(issue 11)
package com.galvira.auroraboard.controller

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

class SearchActivity : AppCompatActivity() {
    companion object {
        fun newStartIntent(context: Context, viewModelCacheKey: String): Intent = TODO()
    }
}

package com.galvira.auroraboard.controller

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.galvira.auroraboard.R

/** Test host standing for the home screen's navigation host: NoActionBar, one fragment container. */
class ClimbHostActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_AuroraBoard_NoActionBar)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment)
    }
}

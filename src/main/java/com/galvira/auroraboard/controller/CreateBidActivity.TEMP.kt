// TEMP-STUB(issue 12)
package com.galvira.auroraboard.controller

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.galvira.auroraboard.model.BidSeeds

class CreateBidActivity : AppCompatActivity() {
    companion object {
        fun newStartIntent(context: Context?, seeds: BidSeeds): Intent = TODO()
    }
}

/*
 * Decides the first screen at launch from stored state. No session sends the user to the auth
 * screen, and a session without a stored user sends them to sync. Otherwise home opens when gyms
 * are displayed or the user has listed walls, else wall onboarding.
 */
package com.galvira.auroraboard.controller

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.galvira.auroraboard.service.AllServices

class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val maybeSession = AllServices.readSession()
        if (maybeSession == null) {
            startAuthActivity(this)
            // finishAffinity also clears activities below this one in the task, so back never
            // returns to the splash.
            finishAffinity()
            return
        }

        val user = AllServices.readUser(maybeSession.userId)
        if (user == null) {
            startSyncActivity(this)
            finishAffinity()
            return
        }

        val listedWalls = AllServices.readListedWalls(maybeSession.userId)
        if (AllServices.displayGyms(this) || listedWalls.size > 0) {
            startActivity(Intent(this, Home2Activity::class.java).apply {
                // Forwards the launching intent's data so a link that opened the app reaches the
                // home screen.
                data = intent.data
            })
        } else {
            startActivity(WallWizardOnboardingActivity.newStartIntent(this))
        }
        finishAffinity()
    }
}

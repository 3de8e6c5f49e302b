package com.galvira.auroraboard.controller

import android.widget.Button
import android.widget.TextView
import com.galvira.auroraboard.CentralServerStandIn
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.SignInDetails
import com.galvira.auroraboard.service.AllServices
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The Gyms tab: the server's gym pins on the map (its stand-in here: no Play services), a pin opens that gym's profile. */
@RunWith(RobolectricTestRunner::class)
class GymsScreenTest {
    @Test
    fun theMapShowsTheGymsAndAPinOpensTheGymsProfile() {
        CentralServerStandIn.ensureRunning()
        AllServices.signIn(SignInDetails("alex", "alex-pass"))
        AllServices.syncNow { assertTrue(it) }
        val host = Robolectric.buildActivity(NavHostTestActivity::class.java).setup().get()
        // As a tab of a screen inside the navigation host (BoardsFragment's pager does the same).
        val navHost = host.supportFragmentManager.primaryNavigationFragment!!
        navHost.childFragmentManager.beginTransaction().add(navHost.id, GymsItem().fragment).commitNow()

        val map = host.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.fragments
            .filterIsInstance<GymsFragment>().single().childFragmentManager.findFragmentById(R.id.map)!!
        val seededGym = "40.015, -105.2705"
        waitFor("the gym pins") { (map.view as android.view.ViewGroup).childCount > 0 }
        val pins = (map.view as android.view.ViewGroup).let { v -> (0 until v.childCount).map { v.getChildAt(it) as Button } }
        pins.single { it.text == seededGym }.performClick()

        waitFor("the gym's profile") { host.current is ProfileFragment && host.findViewById<TextView>(R.id.gym_location)?.text?.isNotEmpty() == true }
        assertEquals("summit_gym", host.findViewById<TextView>(R.id.username).text.toString())
        assertEquals("1 Crag Road, Boulder, CO, US", host.findViewById<TextView>(R.id.gym_location).text.toString())
    }
}

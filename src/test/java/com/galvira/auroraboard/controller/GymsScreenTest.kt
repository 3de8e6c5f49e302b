/*
 * Signs in to a known account and opens the boards tab. It waits until the map fragment inside
 * GymsFragment has at least one child view, each a Button labelled with coordinates. It then
 * reports a cancelled place search to the fragment and checks that no dialog appeared. Finally it
 * clicks the pin for one coordinate pair and waits for the profile screen to fill in that gym's
 * details.
 */
package com.galvira.auroraboard.controller

import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.galvira.auroraboard.CentralServerStandIn
import com.galvira.auroraboard.R
import com.galvira.auroraboard.controller.HomeTabs.current
import com.galvira.auroraboard.controller.HomeTabs.waitFor
import com.galvira.auroraboard.model.SignInDetails
import com.galvira.auroraboard.service.AllServices
import com.google.android.gms.common.api.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The Gyms tab of the boards screen: the server's gym pins on the map (its stand-in here: no Play services), a pin opens that gym's profile. */
@RunWith(RobolectricTestRunner::class)
class GymsScreenTest {
    @Test
    fun theMapShowsTheGymsAndAPinOpensTheGymsProfile() {
        CentralServerStandIn.ensureRunning()
        AllServices.signIn(SignInDetails("alex", "alex-pass"))
        AllServices.syncNow { assertTrue(it) }
        val home = HomeTabs.launch(R.id.boards_navigation)

        var gyms: GymsFragment? = null
        var map: ViewGroup? = null
        // Both fragments are looked up again on each pass, because they are created some time
        // after the tab opens.
        waitFor("the gym pins") {
            gyms = current(home)?.childFragmentManager?.fragments?.filterIsInstance<GymsFragment>()?.singleOrNull()
            map = gyms?.childFragmentManager?.findFragmentById(R.id.map)?.view as? ViewGroup
            (map?.childCount ?: 0) > 0
        }
        // A place search closed without a choice is no failure.
        gyms!!.onError(Status.RESULT_CANCELED)
        assertNull(ShadowDialog.getLatestDialog())
        val pins = (0 until map!!.childCount).map { map!!.getChildAt(it) as Button }
        // single fails the test unless exactly one pin shows this label.
        pins.single { it.text == "40.015, -105.2705" }.performClick()

        // The profile fragment appears before its data, so the location text is also awaited as
        // non-empty.
        waitFor("the gym's profile") { current(home) is ProfileFragment && home.findViewById<TextView>(R.id.gym_location)?.text?.isNotEmpty() == true }
        assertEquals("summit_gym", home.findViewById<TextView>(R.id.username).text.toString())
        assertEquals("1 Crag Road, Boulder, CO, US", home.findViewById<TextView>(R.id.gym_location).text.toString())
    }
}

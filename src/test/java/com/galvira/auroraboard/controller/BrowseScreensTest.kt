/*
 * Signs in as the seeded gym account and syncs, then opens the profile tab of Home2Activity. The
 * list is driven through the HomeTabs helpers: current names the shown fragment, rowWithText finds
 * a row, texts collects one view id's texts, and waitFor polls until its condition holds. Rows
 * load asynchronously, so every step waits before it asserts.
 */
package com.galvira.auroraboard.controller

import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.CentralServerStandIn
import com.galvira.auroraboard.controller.HomeTabs.current
import com.galvira.auroraboard.controller.HomeTabs.rowWithText
import com.galvira.auroraboard.controller.HomeTabs.texts
import com.galvira.auroraboard.controller.HomeTabs.waitFor
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.SignInDetails
import com.galvira.auroraboard.remote.centralServerSaveExhibit
import com.galvira.auroraboard.service.AllServices
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** From the gym's own profile (seeded: a board with a serial number, one beta video): its beta videos and the board's recent exhibits. */
@RunWith(RobolectricTestRunner::class)
class BrowseScreensTest {
    private lateinit var host: Home2Activity
    private val list get() = host.findViewById<RecyclerView>(R.id.recycler_view)

    @Before
    fun openTheGymsProfile() {
        CentralServerStandIn.ensureRunning()
        AllServices.signIn(SignInDetails("summit_gym", "summit-pass"))
        // The callback asserts success, so a sync that reports false fails the setup.
        AllServices.syncNow { assertTrue(it) }
        host = HomeTabs.launch(R.id.profile_navigation)
        waitFor("the profile's rows") { rowWithText(list, "Recent Exhibits") != null }
    }

    @Test
    fun betaVideosListTheUsersVideosWithTheirClimbs() {
        rowWithText(list, "Beta Videos")!!.performClick()
        waitFor("the beta videos") { current(host) is UserBetaLinksFragment && texts(list, R.id.climb_name).isNotEmpty() }
        assertEquals(listOf("Crimp Line"), texts(list, R.id.climb_name))
        // The list is headed by the profile's own username.
        assertEquals("summit_gym", host.findViewById<android.widget.TextView>(R.id.username).text.toString())
        list.getChildAt(0).findViewById<android.view.View>(R.id.beta_link_thumbnail_wrapper).performClick()
        // Tapping the thumbnail starts an external activity whose data is the beta link's address.
        assertEquals("https://www.instagram.com/p/SeedBeta03/", org.robolectric.Shadows.shadowOf(host).nextStartedActivity.dataString)
        // Tapping the climb's name opens that climb's screen.
        list.getChildAt(0).findViewById<android.view.View>(R.id.climb_name).performClick()
        waitFor("the climb") { current(host) is SimpleClimbFragment }
    }

    @Test
    fun exhibitsPageThroughTheBoardsShownClimbsNewestFirst() {
        // The board showed one climb for more than a page (20) running: one row, then the older ones.
        repeat(21) { centralServerSaveExhibit(CentralServerStandIn.HOST, AllServices.readSession()!!.token, "a1f3c2e4b5d60718293a4b5c6d7e8f01", "AB-0002") }
        rowWithText(list, "Recent Exhibits")!!.performClick()
        // The wait covers four conditions: the empty-list text is gone, at least four titles are
        // present (the newest row plus the three seeded ones), and the loading spinner at the
        // list's end is hidden. Together these show the older page has loaded.
        waitFor("the exhibits") { current(host) is ExhibitsFragment && rowWithText(list, "No climbs shown on this board yet.") == null &&
            texts(list, R.id.title).size >= 4 && list.findViewById<android.view.View>(R.id.spinner).visibility != android.view.View.VISIBLE }
        // Newest first: the 21 new showings form the top row.
        assertEquals("Warm Up", texts(list, R.id.title).first())
        // Seeded for this board (later ones may come from other tests' boards shown since).
        assertEquals(listOf("Crimp Line", "Endurance Loop", "Crimp Line"), texts(list, R.id.title).takeLast(3))
    }
}

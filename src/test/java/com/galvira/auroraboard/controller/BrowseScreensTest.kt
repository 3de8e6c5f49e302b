package com.galvira.auroraboard.controller

import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.CentralServerStandIn
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.SignInDetails
import com.galvira.auroraboard.service.AllServices
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** From the gym's own profile (seeded: a board with a serial number, one beta video): its beta videos and the board's recent exhibits. */
@RunWith(RobolectricTestRunner::class)
class BrowseScreensTest {
    private lateinit var host: NavHostTestActivity
    private val list get() = host.findViewById<RecyclerView>(R.id.recycler_view)

    @Before
    fun openTheGymsProfile() {
        CentralServerStandIn.ensureRunning()
        AllServices.signIn(SignInDetails("summit_gym", "summit-pass"))
        AllServices.syncNow { assertTrue(it) }
        host = Robolectric.buildActivity(NavHostTestActivity::class.java).setup().get()
        waitFor("the profile's rows") { list.rowWithText("Recent Exhibits") != null }
    }

    @Test
    fun betaVideosListTheUsersVideosWithTheirClimbs() {
        list.rowWithText("Beta Videos")!!.performClick()
        waitFor("the beta videos") { host.current is UserBetaLinksFragment && list.texts(R.id.climb_name).isNotEmpty() }
        assertEquals(listOf("Crimp Line"), list.texts(R.id.climb_name))
        assertEquals("summit_gym", host.findViewById<android.widget.TextView>(R.id.username).text.toString())
    }

    @Test
    fun exhibitsPageThroughTheBoardsShownClimbsNewestFirst() {
        list.rowWithText("Recent Exhibits")!!.performClick()
        waitFor("the exhibits") { host.current is ExhibitsFragment && list.rowWithText("No climbs shown on this board yet.") == null &&
            list.texts(R.id.title).size >= 3 && list.findViewById<android.view.View>(R.id.spinner).visibility != android.view.View.VISIBLE }
        // Seeded for this board (later ones may come from other tests' boards shown since).
        assertEquals(listOf("Crimp Line", "Endurance Loop", "Crimp Line"), list.texts(R.id.title).takeLast(3))
    }
}

/*
 * Builds the home screen's bottom navigation bar at runtime, pairing each menu item with a
 * navigation graph, and keeps the chosen tab across launches. The news tab is added only when the
 * news_link string resource is non-empty, and either the boards graph or the walls graph is added
 * depending on AllServices.displayGyms. On setup it reselects the tab whose key was last saved
 * and, for the gyms case, can open the last viewed gym's profile inside the boards tab. Later tab
 * changes are written back through AllServices.saveHomeSelectedTabKey. Setup runs once per
 * creation: from onCreate on a fresh start, otherwise from onRestoreInstanceState.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.GymPin
import com.galvira.auroraboard.model.Profile
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.setupWithNavController
import com.google.android.material.bottomnavigation.BottomNavigationView

class Home2Activity : AppCompatActivity() {
    /**
     * Holds the selected tab's NavController as LiveData from the navigation helper;
     * onSupportNavigateUp reads its current value, so it stays null until setup has run.
     */
    private var navController: LiveData<NavController>? = null
    /**
     * Maps menu item ids to the tab keys that are persisted. Both the boards item and the walls
     * item map to "boards", so a saved key still selects the right tab whichever of the two graphs
     * is in use.
     */
    private val idToName = mutableMapOf<Int, String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        // With saved state, setup is deferred to onRestoreInstanceState, which runs after the
        // restore, so the bar is never set up twice.
        if (savedInstanceState == null) {
            setupBottomNavigationBar()
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        setupBottomNavigationBar()
    }

    private fun setupBottomNavigationBar() {
        val bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottom_navigation)
        val menu = bottomNavigationView.menu
        // Collects graph ids in the same order the matching items are added to the menu.
        val ids = mutableListOf<Int>()
        // Stays null when the saved key matches no added tab, for example "news" while the news
        // tab is absent, and the bar then keeps its default selection.
        var selectedItemId: Int? = null
        val hasNews = getString(R.string.news_link) != ""
        val tabName = AllServices.readHomeSelectedTabKey()
        if (hasNews) {
            menu.add(0, R.id.news_navigation, 0, R.string.News).setIcon(R.drawable.ic_news)
            ids.add(R.navigation.news_navigation)
            idToName[R.id.news_navigation] = "news"
            if (tabName == "news") selectedItemId = R.id.news_navigation
        }
        var profile: Profile? = null
        if (AllServices.displayGyms(this)) {
            menu.add(0, R.id.boards_navigation, 0, R.string.Walls).setIcon(R.drawable.ic_walls)
            ids.add(R.navigation.boards_navigation)
            idToName[R.id.boards_navigation] = "boards"
            if (tabName == "boards") selectedItemId = R.id.boards_navigation
            // A gym profile to open is prepared only when the boards sub-tab was left on "gyms"
            // and the last viewed pin is a GymPin; any other pin type leaves profile null.
            if (AllServices.readBoardsSelectedTabKey() == "gyms") {
                (AllServices.readLastViewedPin() as? GymPin)?.let { gymPin ->
                    profile = Profile(gymPin.id, gymPin.username)
                }
            }
        } else {
            menu.add(0, R.id.walls_navigation, 0, R.string.Walls).setIcon(R.drawable.ic_walls)
            ids.add(R.navigation.walls_navigation)
            idToName[R.id.walls_navigation] = "boards"
            if (tabName == "boards") selectedItemId = R.id.walls_navigation
        }
        menu.add(0, R.id.explore_navigation, 0, R.string.Explore).setIcon(R.drawable.ic_explore)
        ids.add(R.navigation.explore_navigation)
        idToName[R.id.explore_navigation] = "explore"
        if (tabName == "explore") selectedItemId = R.id.explore_navigation
        menu.add(0, R.id.feed_navigation, 0, R.string.Notifications).setIcon(R.drawable.ic_bell)
        ids.add(R.navigation.feed_navigation)
        idToName[R.id.feed_navigation] = "feed"
        if (tabName == "feed") selectedItemId = R.id.feed_navigation
        menu.add(0, R.id.profile_navigation, 0, R.string.Profile).setIcon(R.drawable.ic_profile)
        ids.add(R.navigation.profile_navigation)
        idToName[R.id.profile_navigation] = "profile"
        if (tabName == "profile") selectedItemId = R.id.profile_navigation
        // Hands the graph ids to the navigation helper. The result supplies the selected
        // controller, a map from graph id to fragment tag, and the selected item as LiveData, and
        // all three are used below.
        val controllers = bottomNavigationView.setupWithNavController(
            navGraphIds = ids,
            fragmentManager = supportFragmentManager,
            containerId = R.id.navigation_container,
            intent = intent
        )
        navController = controllers.selectedNavController
        // Selection is applied after the host fragments exist, which switches the bar to the
        // restored tab.
        selectedItemId?.let { itemId -> bottomNavigationView.selectedItemId = itemId }
        profile?.let { gymProfile ->
            val fragmentTag = controllers.navGraphIdToFragmentTag[R.navigation.boards_navigation]!!
            val fragment = supportFragmentManager.findFragmentByTag(fragmentTag) as NavHostFragment
            val navController = fragment.navController
            navController.navigate(
                R.id.boards_user_action,
                ProfileFragmentArgs(gymProfile).toBundle()
            )
        }
        // Saves the key of each newly selected item; an item id missing from idToName saves
        // nothing.
        controllers.selectedMenuItem.observe(this, Observer { item ->
            Log.d("<AuroraBoard>", "<Home2Activity><selectedMenuItem><onChanged> BEGIN")
            idToName[item.itemId]?.let { AllServices.saveHomeSelectedTabKey(it) }
            Log.d("<AuroraBoard>", "<Home2Activity><selectedMenuItem><onChanged> END")
        })
    }

    /**
     * Returns false when setup has not produced a controller yet.
     */
    override fun onSupportNavigateUp() = navController?.value?.navigateUp() ?: false
}

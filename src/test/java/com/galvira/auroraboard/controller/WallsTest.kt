/*
 * Drives the walls list, the wall wizard and the boards tabs under Robolectric, each test after a
 * fresh sign-up and sync. GraphHostActivity hosts a navigation graph given by id in its intent, so
 * one graph can be tested on its own. Helpers launch screens, read list rows as
 * "title|subtitle|count" strings, walk the wizard's steps by choice labels, and hand a wizard's
 * result back to the activity that started it for result. Assertions check both what the screens
 * show and what AllServices stores.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.CentralServerStandIn
import com.galvira.auroraboard.R
import com.galvira.auroraboard.bizop.BuildWall
import com.galvira.auroraboard.model.SignUpDetails
import com.galvira.auroraboard.model.WallDetails
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.service.ViewModelCache
import com.galvira.auroraboard.viewmodel.WallClimbsViewModel
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Hosts a navigation graph as Home2Activity's tabs do. */
class GraphHostActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the hosted fragments' layouts inflate under the app theme.
        setTheme(R.style.Theme_AuroraBoard_NoActionBar)
        super.onCreate(savedInstanceState)
        val host = NavHostFragment.create(intent.getIntExtra("graph", 0))
        // commitNow adds the host synchronously, so the graph's start destination exists when
        // setup() returns; making it primary lets tests reach it through
        // primaryNavigationFragment.
        supportFragmentManager.beginTransaction().add(android.R.id.content, host).setPrimaryNavigationFragment(host).commitNow()
    }
}

/** The walls list, the wall wizard and the boards tabs, signed up and synced against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class WallsTest {
    @Before
    fun setUp() {
        // Called before signing up so that the sync in signUpAndSync has a server to reach.
        CentralServerStandIn.ensureRunning()
        signUpAndSync()
    }

    private fun signUpAndSync() {
        // nanoTime modulo one billion gives at most nine digits, so names stay short while
        // differing from call to call.
        val name = "u" + System.nanoTime() % 1_000_000_000
        AllServices.signUp(SignUpDetails(name, "$name@example.com", "secret-pass"))
        // The callback asserts that the sync reported success.
        AllServices.syncNow { assertTrue(it) }
    }

    /**
     * Waits up to 10 000 ms through HomeTabs.waitFor, with "the screen" as the label.
     */
    private fun waitUntil(done: () -> Boolean) = HomeTabs.waitFor("the screen", 10_000, done)

    /**
     * Re-reads the session on each access, so after a second signUpAndSync it gives the new user's
     * id.
     */
    private val userId get() = AllServices.readSession()!!.userId

    private fun launch(graph: Int) =
        Robolectric.buildActivity(GraphHostActivity::class.java, Intent().putExtra("graph", graph)).setup().get()

    private fun <T : Activity> launch(cls: Class<T>, intent: Intent) = Robolectric.buildActivity(cls, intent).setup().get()

    /**
     * Empty when the list is hidden. Otherwise there is one string per child currently laid out,
     * for example "Garage|Layout: Original|1".
     */
    private fun rows(activity: Activity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        if (!list.isShown) return listOf()
        return (0 until list.childCount).map { i ->
            listOf(R.id.title, R.id.subtitle, R.id.count).joinToString("|") { list.getChildAt(i).findViewById<TextView>(it).text }
        }
    }

    /** Makes the given choices on each step (none: keeps what is chosen), then Next, up to the name step. */
    private fun walk(wizard: Activity, vararg steps: List<String>) {
        for (labels in steps) {
            // Runs pending main-thread work so the step's choices are laid out before they are
            // read.
            shadowOf(Looper.getMainLooper()).idle()
            val choices = wizard.findViewById<ViewGroup>(R.id.choices)
            val buttons = (0 until choices.childCount).map { choices.getChildAt(it) as CompoundButton }
            // Clicks the first button with each label; an unknown label throws. On a check-box
            // step each click toggles that box.
            for (label in labels) buttons.first { it.text == label }.performClick()
            // A one-choice step shows one checked choice, the last one tapped.
            if (buttons.first() is RadioButton) assertEquals(labels.lastOrNull() ?: buttons.single { it.isChecked }.text,
                buttons.single { it.isChecked }.text)
            val next = wizard.findViewById<View>(R.id.next_button)
            // Next must be enabled once the step's choices are made.
            assertTrue(next.isEnabled)
            next.performClick()
        }
        shadowOf(Looper.getMainLooper()).idle()
        // After the last step Next is disabled, which shows the name step has been reached.
        assertFalse(wizard.findViewById<View>(R.id.next_button).isEnabled)
    }

    private fun save(wizard: Activity, name: String) {
        wizard.findViewById<EditText>(R.id.name_edit_text).setText(name)
        wizard.findViewById<View>(R.id.save_button).performClick()
    }

    /** Runs the wizard the walls list started and hands its result back. */
    private fun runWizard(host: Activity, title: String, name: String, vararg steps: List<String>) {
        // The host must have started the wizard for result; the wizard is built from that same
        // intent.
        val started = shadowOf(host).nextStartedActivityForResult
        val wizard = launch(WallWizardActivity::class.java, started.intent)
        // The title is "Create Wall" or "Edit Wall", depending on how the host started the wizard.
        assertEquals(title, wizard.title)
        walk(wizard, *steps)
        save(wizard, name)
        waitUntil { wizard.isFinishing }
        // Delivers the wizard's result code and intent to the host as onActivityResult would,
        // which is how the list learns of the change.
        shadowOf(host).receiveResult(started.intent, shadowOf(wizard).resultCode, shadowOf(wizard).resultIntent)
    }

    /**
     * Always opens the first row's menu; position picks the popup item (0 edits and 1 deletes, in
     * the test below).
     */
    private fun rowMenu(host: Activity, position: Int) {
        host.findViewById<RecyclerView>(R.id.recycler_view).getChildAt(0).findViewById<View>(R.id.menu).performClick()
        // The popup is taken from the application shadow's latest popup window, whose content view
        // is a ListView.
        val menu = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView
        menu.performItemClick(null, position, 0)
    }

    @Test
    fun addEditAndDeleteAWall() {
        // A new user's home opens on the walls graph.
        val host = launch(Home2Activity::class.java, Intent().setClassName("com.galvira.decoyboard", Home2Activity::class.java.name))
        // The empty message shows once the list has loaded with no walls.
        waitUntil { host.findViewById<View>(R.id.empty_message).isShown }

        host.findViewById<View>(R.id.fab).performClick()
        // Five steps, with two choices ticked on the last; the saved wall's fields are read back
        // below.
        runWizard(host, "Create Wall", "Garage", listOf("Original"), listOf("4 x 5: Compact home board"),
            listOf("Fixed"), listOf("30°"), listOf("Bolt Ons", "Feet"))
        waitUntil { rows(host).isNotEmpty() }
        assertEquals(listOf("Garage|Layout: Original|1"), rows(host))
        val wall = AllServices.readWalls().single()
        assertEquals(listOf(false, 30, setOf(1, 3), 5), listOf(wall.isAdjustable, wall.angle, wall.holdSetIds, wall.hsm))

        // Edit: every step starts with the wall's choices made; a new choice replaces the old one.
        rowMenu(host, 0)
        // Empty lists keep the prefilled choices, so only the third and fourth steps and the name
        // change.
        runWizard(host, "Edit Wall", "Cellar", listOf(), listOf(), listOf("Adjustable"), listOf("50°"), listOf())
        // Waits for the new name, since the old row stays until the list reloads.
        waitUntil { rows(host).firstOrNull()?.startsWith("Cellar") == true }
        assertEquals(listOf("Cellar|Layout: Original|1"), rows(host))
        val edited = AllServices.readWalls().single()
        // The uuid is unchanged: the edit updates the same wall.
        assertEquals(listOf(wall.uuid, true, 50), listOf(edited.uuid, edited.isAdjustable, edited.angle))

        // Delete asks first; the expungement waits for the next sync.
        rowMenu(host, 1)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The wall leaves the list at once after the dialog is confirmed.
        waitUntil { host.findViewById<View>(R.id.empty_message).isShown }
        // An expungement for the deleted wall is queued for this user's next sync.
        assertEquals(listOf(wall.uuid), AllServices.readWallExpungementsForSync(userId).map { it.wallUUID })
    }

    @Test
    fun firstWallOnboardingFromSplashRefusesAnEmptyNameThenGoesHome() {
        // The application shadow catches the activities that the splash screen starts.
        val app = shadowOf(RuntimeEnvironment.getApplication())
        launch(SplashActivity::class.java, Intent(Intent.ACTION_MAIN))
        // The onboarding wizard is the next activity started by the splash screen for this user,
        // who has no walls.
        val wizard = launch(WallWizardOnboardingActivity::class.java, app.nextStartedActivity)
        walk(wizard, listOf("Original"), listOf("4 x 5: Compact home board"), listOf("Adjustable"), listOf("40°"), listOf("Screw Ons"))
        // A name of two spaces must be refused like an empty one.
        save(wizard, "  ")
        val error = wizard.findViewById<TextView>(R.id.name_error_text_view)
        waitUntil { error.isShown }
        assertEquals("Enter a name.", error.text.toString())
        assertTrue(wizard.findViewById<View>(R.id.save_button).isShown)
        // Nothing is saved while the name is refused.
        assertEquals(listOf<Any>(), AllServices.readWalls())
        // Up steps back to the hold sets, still chosen.
        shadowOf(wizard).clickMenuItem(android.R.id.home)
        // One step with no choices: Next from the hold-set step, with its choices kept, returns to
        // the name step, which walk checks.
        walk(wizard, listOf())

        save(wizard, "Home")
        waitUntil { wizard.isFinishing }
        // Onboarding ends by starting Home2Activity.
        assertEquals(Home2Activity::class.java.name, app.nextStartedActivity.component!!.className)
        assertEquals("Home", AllServices.readWalls().single().name)
    }

    @Test
    fun boardsReopenOnTheUsersTabAndAWallThereOpensItsClimbs() {
        // Builds a wall directly, so the Custom tab lists exactly one row.
        BuildWall().execute(null, WallDetails(userId, "Shed", 1, true, 40, 1, 1, 3, null, setOf(1, 2)))
        // The Custom tab, as this user left it (the Gyms tab's map needs Google Play services, absent here).
        AllServices.saveBoardsSelectedTabKey("custom")
        val host = launch(R.navigation.boards_navigation)
        val tabs = host.findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf("Gyms", "Custom"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        // Position 1 is Custom, restored from the saved tab key.
        assertEquals(1, tabs.selectedTabPosition)
        waitUntil { rows(host).size == 1 }
        // Inside the boards graph the list's own toolbar is hidden.
        assertEquals(View.GONE, host.findViewById<View>(R.id.toolbar).visibility)

        // Clicking the row navigates to wall_climbs_destination; its arguments carry the cache key
        // of a WallClimbsViewModel for the clicked wall.
        host.findViewById<RecyclerView>(R.id.recycler_view).getChildAt(0).performClick()
        val navController = (host.supportFragmentManager.primaryNavigationFragment as NavHostFragment).navController
        assertEquals(R.id.wall_climbs_destination, navController.currentDestination!!.id)
        val key = WallClimbsMasterFragmentArgs.fromBundle(navController.currentBackStackEntry!!.arguments!!).viewModelCacheKey
        assertEquals("Shed", (ViewModelCache.getViewModel(key) as WallClimbsViewModel).wall.name)

        // Signing up again switches users. The tab key then reads "gyms", so the first user's
        // "custom" does not carry over.
        signUpAndSync()
        assertEquals("gyms", AllServices.readBoardsSelectedTabKey())
    }
}

/*
 * Starts each launch-path screen through Robolectric and checks where it routes by reading the
 * intents it recorded. The next screen is not run; a test builds it itself when needed. Users are
 * signed up under a time-based name or signed in to a known account, then synced through
 * AllServices against CentralServerStandIn, which @Before starts. Worker-thread answers arrive on
 * the main looper, so waitFor pumps it until a condition holds, for at most 60 seconds.
 */
package com.galvira.auroraboard.controller

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.navigation.fragment.NavHostFragment
import com.galvira.auroraboard.CentralServerStandIn
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.SignInDetails
import com.galvira.auroraboard.model.SignUpDetails
import com.galvira.auroraboard.service.AllServices
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The screens from launch to home and back out, launched as the app launches them, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class LaunchToHomeTest {
    @Before
    fun startServer() = CentralServerStandIn.ensureRunning()

    /**
     * The nanosecond clock modulo 10^9 leaves up to nine digits; for example, nanoTime
     * 5123456789012 gives "u456789012".
     */
    private fun newName() = "u" + System.nanoTime() % 1_000_000_000

    private fun signUp(name: String = newName()) = AllServices.signUp(SignUpDetails(name, "$name@example.com", "secret-pass"))

    /**
     * Fails the test from inside the callback if the sync reports failure.
     */
    private fun sync() = AllServices.syncNow { assertTrue(it) }

    /** Runs the main looper until cond holds (worker threads post their results to it). */
    private fun waitFor(why: () -> Any? = { null }, cond: () -> Boolean) {
        // The deadline is checked after each pass. The why text, when given, is appended to the
        // timeout message.
        val deadline = System.currentTimeMillis() + 60_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.currentTimeMillis() < deadline) { "timed out ${why() ?: ""}" }
            // A short sleep lets worker threads make progress between looper passes.
            Thread.sleep(20)
        }
    }

    /**
     * Takes and removes the next recorded start, so each call sees a different start, or null when
     * none is left.
     */
    private fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /**
     * Keeps only the simple class name; for example, "a.b.AuthActivity" gives "AuthActivity".
     */
    private fun startedClass(): String? = nextStarted()?.component?.className?.substringAfterLast('.')

    /** The next activity started; on a timeout the message shows the error text given. */
    private fun awaitStarted(error: TextView? = null): String {
        var started: Intent? = null
        // Polls until a start is recorded, passing the error view's text so a timeout message
        // shows what the screen reported.
        waitFor({ error?.text }) { started = nextStarted(); started != null }
        return started!!.component!!.className.substringAfterLast('.')
    }

    private fun <T : AppCompatActivity> launch(cls: Class<T>, intent: Intent = Intent()): T =
        Robolectric.buildActivity(cls, intent.setClassName("com.galvira.decoyboard", cls.name)).setup().get()

    /**
     * The splash's choice is read straight after setup; the result is null if it started nothing.
     */
    private fun splash(intent: Intent = Intent(Intent.ACTION_MAIN)): String? {
        launch(SplashActivity::class.java, intent)
        return startedClass()
    }

    @Test
    fun splashRoutesBySessionUserAndWalls() {
        // No session yet: the splash routes to AuthActivity.
        assertEquals("AuthActivity", splash())
        signUp()
        // A session whose data has not been synced routes to SyncActivity.
        assertEquals("SyncActivity", splash())
        sync()
        // No walls and no gyms: the first wall's onboarding.
        assertEquals("WallWizardOnboardingActivity", splash())
        AllServices.signIn(SignInDetails("alex", "alex-pass"))
        sync()
        val link = Uri.parse("https://localhost/climbs/a1f3c2e4b5d60718293a4b5c6d7e8f01")
        launch(SplashActivity::class.java, Intent(Intent.ACTION_VIEW, link))
        // With a synced session that has walls, a climb link routes to Home2Activity, carrying the
        // link along as the intent's data.
        val home = nextStarted()!!
        assertEquals(Home2Activity::class.java.name, home.component!!.className)
        assertEquals(link, home.data)
    }

    @Test
    fun signUpThenSignInShowErrorsAndGoOnToSync() {
        val auth = launch(AuthActivity::class.java)
        auth.findViewById<Button>(R.id.sign_up_button).performClick()
        assertEquals("SignUpActivity", startedClass())
        val signUp = launch(SignUpActivity::class.java)
        val name = newName()
        // Sets only the fields given, so a resubmission changes one field and keeps the others.
        fun submit(activity: AppCompatActivity, vararg fields: Pair<Int, String>) {
            fields.forEach { (id, text) -> activity.findViewById<EditText>(id).setText(text) }
            activity.findViewById<Button>(R.id.submit_button).performClick()
        }
        val error = signUp.findViewById<TextView>(R.id.error_text)
        submit(signUp, R.id.username_input to name, R.id.email_address_input to "no-at-sign", R.id.password_input to "secret-pass")
        // The validation error is awaited before its text is read.
        waitFor { error.visibility == View.VISIBLE }
        assertEquals("The email address is not valid.", error.text.toString())
        submit(signUp, R.id.email_address_input to "$name@example.com")
        assertEquals("SyncActivity", awaitStarted(error))
        // Signs out so the sign-in half starts without a session, which the assertNull below
        // relies on.
        AllServices.signOut()

        auth.findViewById<Button>(R.id.sign_in_button).performClick()
        assertEquals("SignInActivity", startedClass())
        val signIn = launch(SignInActivity::class.java)
        val signInError = signIn.findViewById<TextView>(R.id.error_text)
        submit(signIn, R.id.username_input to name, R.id.password_input to "wrong-pass")
        waitFor { signInError.visibility == View.VISIBLE }
        assertEquals(signIn.getString(R.string.sign_in_failed), signInError.text.toString())
        assertNull(AllServices.readSession())
        submit(signIn, R.id.password_input to "secret-pass")
        assertEquals("SyncActivity", awaitStarted(signInError))
        // A successful sign-in also finishes the sign-in screen.
        assertTrue(signIn.isFinishing)
    }

    @Test
    fun syncReachesHome() {
        AllServices.signIn(SignInDetails("alex", "alex-pass"))
        launch(SyncActivity::class.java)
        assertEquals("Home2Activity", awaitStarted())
        // The sync must have stored the user record for the signed-in session.
        assertEquals("alex", AllServices.readUser(AllServices.readSession()!!.userId)!!.username)
    }

    @Test
    fun chosenTabReopensOnTheNextStart() {
        signUp()
        sync()
        val home = launch(Home2Activity::class.java)
        val bar = home.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        // Five tabs in this order, with the walls tab selected on a first start.
        assertEquals(listOf("News", "Walls", "Explore", "Notifications", "Profile"),
            (0 until bar.menu.size()).map { bar.menu.getItem(it).title.toString() })
        assertEquals(R.id.walls_navigation, bar.selectedItemId)
        bar.findViewById<View>(R.id.explore_navigation).performClick()
        // The explore list shows the profiles the server finds.
        waitFor { home.findViewById<ListView>(R.id.list)?.adapter?.count ?: 0 > 0 }
        // A second Home2Activity must restore the explore tab chosen in the first.
        val again = launch(Home2Activity::class.java)
        assertEquals(R.id.explore_navigation, again.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId)
    }

    @Test
    fun forwardedClimbLinkOpensTheClimbInTheWallsTab() {
        signUp()
        sync()
        val link = Uri.parse("https://localhost/climbs/a1f3c2e4b5d60718293a4b5c6d7e8f01")
        // The link is set as data with no VIEW action, and must still route to the climb inside
        // the walls tab.
        val home = launch(Home2Activity::class.java, Intent().setData(link))
        val host = home.supportFragmentManager.primaryNavigationFragment as NavHostFragment
        assertEquals(R.id.walls_navigation, home.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId)
        assertEquals(R.id.simple_climb_destination, host.navController.currentDestination!!.id)
        assertEquals("a1f3c2e4b5d60718293a4b5c6d7e8f01",
            host.childFragmentManager.primaryNavigationFragment!!.requireArguments().getString("climbUUID"))
    }

    @Test
    fun settingsSaveAndSignOutReturnsToAuth() {
        signUp()
        // Built from its own start intent. The switch click writes the colour-blind setting at
        // once.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, SettingsActivity.startIntent()).setup().get()
        settings.findViewById<SwitchCompat>(R.id.color_blind_switch).performClick()
        assertTrue(AllServices.readColorBlind())
        settings.findViewById<Button>(R.id.sign_out_button).performClick()
        // Signing out starts the auth screen, ends the session and finishes the settings screen.
        assertEquals("AuthActivity", awaitStarted())
        assertNull(AllServices.readSession())
        assertTrue(settings.isFinishing)
    }
}

/*
 * Tests the home screen's profile screens against the server. Searching the Explore tab opens a
 * profile, and the follow button switches its label once the server answers. The followers and
 * followees links open a list, or show a toast when refused. A second part signs in as alex to see
 * the follower in the notifications. EditProfileActivity is started from the own profile and
 * checked for server validation errors, a camera photo as avatar, a saved name, and the
 * confirmation dialog on leaving with changes. The HomeTabs helpers launch the tabs, find the
 * current fragment and poll the main looper.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.CentralServerStandIn
import com.galvira.auroraboard.controller.HomeTabs.current
import com.galvira.auroraboard.controller.HomeTabs.navController
import com.galvira.auroraboard.controller.HomeTabs.texts
import com.galvira.auroraboard.controller.HomeTabs.waitFor
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.Profile
import com.galvira.auroraboard.model.SignInDetails
import com.galvira.auroraboard.model.SignUpDetails
import com.galvira.auroraboard.remote.ReadProfileCallbacks
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.view.AvatarView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The profile tab's screens (home screen, Profile tab) against the stand-in server: follows, the followers list, profile editing. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileScreensTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a new name: u plus nanoTime
     * modulo 1,000,000,000, at most nine digits.
     */
    private val name = "u" + System.nanoTime() % 1_000_000_000

    @Before
    fun signUp() {
        CentralServerStandIn.ensureRunning()
        // The session is not kept; the editing test later reads it with readSession.
        AllServices.signUp(SignUpDetails(name, "$name@example.com", "secret-pass"))
        // As after sign-up in the app: the sync brings the user's own row.
        AllServices.syncNow { assertTrue(it) }
    }

    /** Taps the row of a list tab (Explore, Notifications) whose first line is the given text; that profile opens. */
    private fun tapRow(host: Home2Activity, firstLine: String) {
        // The list tab's ListView; while its adapter is not set, it counts as 0 rows.
        val list = host.findViewById<ListView>(R.id.list)
        // Finds the first row whose item text, up to its first line break, equals firstLine; null
        // when none matches.
        fun row() = (0 until (list.adapter?.count ?: 0)).firstOrNull { list.adapter.getItem(it).toString().lines().first() == firstLine }
        // Rows arrive from the server after a while, so this polls before clicking.
        waitFor("the row $firstLine") { row() != null }
        list.performItemClick(null, row()!!, 0)
        // The profile counts as open once ProfileFragment is current and its follow button is
        // visible.
        waitFor("the profile") { current(host) is ProfileFragment && host.findViewById<View>(R.id.follow)?.visibility == View.VISIBLE }
    }

    /** Finds the user by the Explore tab's query and opens the profile. */
    private fun openProfile(host: Home2Activity, username: String) {
        waitFor("the Explore tab") { current(host) is ExploreFragment }
        val query = host.findViewById<EditText>(R.id.query_input)
        query.setText(username)
        // Sending the search action from the query field starts the search, as the keyboard's
        // search key would.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        tapRow(host, username)
        // Loaded: the name comes from the server.
        waitFor("$username's profile") { host.findViewById<TextView>(R.id.name)?.text?.toString() == username.replaceFirstChar { it.uppercase() } }
    }

    private fun follow(host: Home2Activity): String {
        // The label before the tap; a changed label shows the server answered.
        val before = host.findViewById<Button>(R.id.follow).text.toString()
        host.findViewById<Button>(R.id.follow).performClick()
        // The button may be missing or hidden while the request runs, so the wait needs it visible
        // with a new label.
        waitFor("the follow to be saved") {
            host.findViewById<Button>(R.id.follow)?.let { it.visibility == View.VISIBLE && it.text.toString() != before } == true
        }
        return host.findViewById<Button>(R.id.follow).text.toString()
    }

    @Test
    fun followingAPrivateUserAsksAndAPublicOneListsTheFollower() {
        // Launches the home screen on the Explore tab.
        val host = HomeTabs.launch(R.id.explore_navigation)

        openProfile(host, "sam")
        assertEquals("Follow", host.findViewById<Button>(R.id.follow).text.toString())
        // sam's profile is private, shown by the privacy marker, so a follow becomes a request.
        assertEquals(View.VISIBLE, host.findViewById<View>(R.id.privacy).visibility)
        assertEquals("Requested", follow(host))
        // The request is cancelled with the same button.
        assertEquals("Follow", follow(host))
        // Whom a private user follows is not shown to others: the server refuses the list.
        host.findViewById<View>(R.id.followees).performClick()
        // The refusal comes as a toast with this text.
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "Could not load data." }
        // Pops back to Explore, keeping it on the stack, so openProfile can search again.
        navController(host).popBackStack(R.id.explore_destination, false)

        openProfile(host, "alex")
        // alex is public, so the follow is made at once.
        assertEquals("Following", follow(host))
        host.findViewById<View>(R.id.followers).performClick()
        // The list has loaded once FollowsFragment is current and its spinner is gone.
        waitFor("the followers list") { current(host) is FollowsFragment && host.findViewById<View>(R.id.spinner)?.visibility == View.GONE }
        assertEquals("Followers", host.findViewById<TextView>(R.id.title).text.toString())
        // The new user appears among the titles of alex's followers.
        assertTrue(texts(host.findViewById(R.id.recycler_view), R.id.title).contains(name))

        // Alex's notifications show the follower, whose profile a tap opens.
        AllServices.signIn(SignInDetails("alex", "alex-pass"))
        // Signed in as alex, a sync must succeed before alex's home screen reads the
        // notifications.
        AllServices.syncNow { assertTrue(it) }
        val alexHome = HomeTabs.launch(R.id.feed_navigation)
        // The notification's first line names the follower.
        tapRow(alexHome, "$name followed you")
        // The opened profile's navigation arguments carry the follower's username.
        assertEquals(name, ProfileFragmentArgs.fromBundle(current(alexHome)!!.requireArguments()).profile.username)
    }

    @Test
    fun editingTheProfileShowsTheServersErrorsThenSavesNameAndAvatar() {
        val host = HomeTabs.launch(R.id.profile_navigation)
        // The own profile shows the edit button once it has loaded.
        waitFor("the own profile") { host.findViewById<View>(R.id.edit_profile)?.visibility == View.VISIBLE }
        host.findViewById<View>(R.id.edit_profile).performClick()
        // The tap starts EditProfileActivity; the test builds that activity from the captured
        // intent.
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(EditProfileActivity::class.java.name, intent.component!!.className)
        val controller = Robolectric.buildActivity(EditProfileActivity::class.java, intent).setup()
        val edit = controller.get()

        // A 40-character name, which the server rejects.
        edit.findViewById<EditText>(R.id.name_input).setText("N".repeat(40))
        assertTrue(shadowOf(edit).clickMenuItem(MENU_SAVE))
        // The error comes back from the server, so the test polls until the field's error view
        // shows.
        waitFor("the server's errors") { edit.findViewById<View>(R.id.name_error).visibility == View.VISIBLE }
        assertEquals("Too long.", edit.findViewById<TextView>(R.id.name_error).text.toString())

        // Change Photo > Take Photo, and the camera answers with a picture.
        edit.findViewById<View>(R.id.avatar_button).performClick()
        // The popup's content view is either the list itself or holds it under android.R.id.list.
        val popup = shadowOf(edit.application).latestPopupWindow.contentView
        val list = popup as? ListView ?: popup.findViewById(android.R.id.list)
        // Position 1 is Take Photo.
        list.performItemClick(null, 1, 0)
        // Peeking leaves the camera intent in place, and receiveResult needs that intent to route
        // the answer.
        val camera = shadowOf(edit).peekNextStartedActivityForResult().intent
        // A 64 × 64 red bitmap in the data extra, the form a camera's thumbnail result takes.
        val photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, Intent().putExtra("data", photo))
        assertTrue(edit.findViewById<AvatarView>(R.id.avatar_view).drawable is BitmapDrawable)

        // The spaces around the name must not be saved: the saved name below has none.
        edit.findViewById<EditText>(R.id.name_input).setText("  Ann Example ")
        shadowOf(edit).clickMenuItem(MENU_SAVE)
        waitFor("the save") { edit.isFinishing }

        var saved: Profile? = null
        // Reads the own profile; saved stays null, and the !! below throws, unless the success
        // callback ran before readProfile returned.
        AllServices.readProfile(AllServices.readSession()!!.userId, object : ReadProfileCallbacks {
            override fun onReadProfileSuccess(profile: Profile) { saved = profile }
            override fun onReadProfileNotFound() = Unit
            override fun onReadProfileFailure() = Unit
        })
        assertEquals("Ann Example", saved!!.name)
        assertNotNull(saved!!.avatar)
    }

    @Test
    fun leavingTheEditorWithChangesAsksFirst() {
        val host = HomeTabs.launch(R.id.profile_navigation)
        waitFor("the own profile") { host.findViewById<View>(R.id.edit_profile)?.visibility == View.VISIBLE }
        host.findViewById<View>(R.id.edit_profile).performClick()
        val edit = Robolectric.buildActivity(EditProfileActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        // An editor without changes; gym_info starts hidden here.
        assertEquals(View.GONE, edit.findViewById<View>(R.id.gym_info).visibility)
        edit.findViewById<EditText>(R.id.name_input).setText("Someone")
        // With a changed name, the home button asks before leaving.
        shadowOf(edit).clickMenuItem(android.R.id.home)
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // The negative button keeps the editor open with its changes.
        dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_NEGATIVE).performClick()
        waitFor("the dialog to close") { !dialog.isShowing }
        assertTrue(!edit.isFinishing)
        // Asked again, the positive button leaves, and the editor finishes.
        shadowOf(edit).clickMenuItem(android.R.id.home)
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the editor to close") { edit.isFinishing }
    }
}

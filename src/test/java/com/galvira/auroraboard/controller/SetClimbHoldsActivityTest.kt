/*
 * Drives SetClimbHoldsActivity and the screens the climb screen starts, under Robolectric, for a
 * user who is signed up and synced and a fresh wall built before each test. editor() caches a
 * SetClimbViewModel under cacheKey and starts the activity with that key, so a test can read the
 * same view model that the screen edits. Screens the app starts itself are caught through
 * nextStartedActivity and built by hand. finishedResult waits for a screen to finish, then reads
 * the climbUUID it hands back. onWall checks listing through AllServices.readClimbSummaries, so
 * the first test can follow one climb from draft to published to delisted.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.ClimbType
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.service.ClimbsServices
import com.galvira.auroraboard.service.ViewModelCache
import com.galvira.auroraboard.viewmodel.SetClimbViewModel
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
import com.galvira.auroraboard.controller.ClimbEditingTestSupport.signUpAndSync
import com.galvira.auroraboard.controller.ClimbEditingTestSupport.tap
import com.galvira.auroraboard.controller.ClimbEditingTestSupport.waitUntil
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The hold editor and the publish, report and delete screens as the climb screen starts them. */
@RunWith(RobolectricTestRunner::class)
class SetClimbHoldsActivityTest {
    /**
     * The Robolectric application, used to build intents and to read the string resources that the
     * assertions compare against.
     */
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Rebuilt before every test; its productId selects the product whose frame limits editor()
     * passes on.
     */
    private lateinit var wall: Wall

    @Before
    fun signUp() {
        // Must run first: the wall's owner id comes from the session this creates, and
        // readSession()!! would throw without one.
        signUpAndSync()
        // The nanoTime suffix keeps each test's wall uuid distinct; the other arguments follow
        // Wall's constructor order as given.
        wall = Wall("w" + System.nanoTime(), AllServices.readSession()!!.userId, "Wall", 1, true, 40, 1, 1, 7,
            null, null, null, setOf(1, 2, 3))
    }

    // As Climb2Fragment.segueToCreateClimb: a new boulder, the product's frame limits.
    private lateinit var cacheKey: String

    /**
     * The leading null and the empty strings and list give a climb with nothing set yet; a Route
     * passes 10000 where a Boulder passes 0. setup().visible() runs the whole lifecycle, so taps
     * land on a laid-out view.
     */
    private fun editor(type: ClimbType = ClimbType.Boulder): SetClimbHoldsActivity {
        val product = AllServices.readProduct(wall.productId)!!
        // The key is kept in the field so tests can fetch the same SetClimbViewModel from
        // ViewModelCache; the !! fails the test at once if caching returns null.
        cacheKey = ClimbsServices.cacheSetClimbViewModel(null, type, "", "", ArrayList(), 1,
            if (type == ClimbType.Route) 10000 else 0, true, wall, product.minCountInFrame, product.maxCountInFrame)!!
        return Robolectric.buildActivity(SetClimbHoldsActivity::class.java,
            SetClimbHoldsActivity.newStartIntent(context, cacheKey)).setup().visible().get()
    }

    /**
     * Blocks until the activity calls finish, then returns the climbUUID extra of its result
     * intent, or null if there is no result intent or the extra is not a String.
     */
    private fun <A : Activity> A.finishedResult(): String? {
        waitUntil { isFinishing }
        return shadowOf(this).resultIntent?.getSerializableExtra("climbUUID") as? String
    }

    /**
     * Starts the intent from a throwaway host Activity, takes the started intent from the host's
     * shadow, and builds the activity class it names with that intent so its extras arrive. If a
     * message is given, it is typed into message_input before submit is clicked; the caller checks
     * the returned screen with finishedResult.
     */
    private fun confirm(intent: android.content.Intent, message: String? = null): Activity {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        activity.startActivity(intent)
        val started = shadowOf(activity).nextStartedActivity
        // The class is known only at run time, so the cast to Class<Activity> is unchecked.
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(Class.forName(started.component!!.className) as Class<Activity>, started)
            .setup().get()
        if (message != null) screen.findViewById<EditText>(R.id.message_input).setText(message)
        screen.findViewById<TextView>(R.id.submit_button).performClick()
        return screen
    }

    /**
     * True when any summary returned for the wall, with these fixed arguments, has the uuid;
     * drafts and delisted climbs are expected to be absent.
     */
    private fun onWall(uuid: String) = AllServices.readClimbSummaries(wall, 40, true, null, null, null, null,
        true, true, true, true, false, true, true, true, false, true, false, false, false, listOf(), listOf(),
        listOf(), "newest", 100, 0, true).any { it.uuid == uuid }

    @Test
    fun setAClimbSaveItAsDraftPublishItReportAndDeleteIt() {
        val editor = editor()
        // Three taps on three different points; the assertion below expects placements 105, 110
        // and 119 with roles 12, 13 and 14 in turn.
        editor.tap(8, 24)
        editor.tap(24, 40)
        editor.tap(40, 72)
        val name = "Set " + System.nanoTime()
        editor.findViewById<EditText>(R.id.name_input).setText(name)
        // Menu item 1 saves. A new climb saved here is a draft, and the editor finishes with its
        // uuid.
        shadowOf(editor).clickMenuItem(1)
        val uuid = editor.finishedResult()!!
        var climb = AllServices.readClimb(uuid)!!
        assertEquals(name, climb.name)
        assertTrue(climb.isDraft)
        assertEquals(mapOf(105 to 12, 110 to 13, 119 to 14), climb.placements.associate { it.placementId to it.roleId })
        // A draft is not listed on the wall.
        assertFalse(onWall(uuid))

        // Publishing sends no message; the screen finishes with the same uuid. After that the
        // climb is no longer a draft and shows on the wall.
        assertEquals(uuid, confirm(intentForPublishClimbActivity(context, uuid, climb.type)).finishedResult())
        climb = AllServices.readClimb(uuid)!!
        assertFalse(climb.isDraft)
        assertTrue(onWall(uuid))

        // Reporting is started through startReportClimbActivity on a host activity, so the started
        // intent is pulled from the host's shadow by hand.
        val report = Robolectric.buildActivity(Activity::class.java).setup().get()
        startReportClimbActivity(report, uuid, climb.type)
        val reportScreen = Robolectric.buildActivity(ReportClimbActivity::class.java,
            shadowOf(report).nextStartedActivity).setup().get()
        reportScreen.findViewById<EditText>(R.id.message_input).setText("Hold 110 spins")
        reportScreen.findViewById<TextView>(R.id.submit_button).performClick()
        // Called only to wait for the screen to finish; the uuid is ignored and the toast is the
        // check.
        reportScreen.finishedResult()
        assertEquals(context.getString(R.string.report_sent), ShadowToast.getTextOfLatestToast())

        // Delisting leaves the climb readable but clears isListed and takes it off the wall's
        // summaries.
        assertEquals(uuid, confirm(intentForDelistClimbActivity(context, uuid, climb.type)).finishedResult())
        assertFalse(AllServices.readClimb(uuid)!!.isListed)
        assertFalse(onWall(uuid))
    }

    @Test
    fun aTapCyclesTheRolesAndTooFewHoldsOrNoNameAreRefused() {
        val editor = editor()
        // Reads roles straight from the cached view model, so each check sees the editor's state
        // after a tap without going through the view.
        fun roles() = (ViewModelCache.getViewModel(cacheKey) as SetClimbViewModel).climbPlacements.map { it.roleId }
        // Start (its default), middle, finish, foot, then off the climb.
        val seen = (1..5).map { editor.tap(8, 24); roles() }
        // The fifth tap takes the hold off, so the next tap starts again from an empty climb.
        assertEquals(listOf(listOf(12), listOf(13), listOf(14), listOf(15), listOf()), seen)

        // A refused save shows an AlertDialog. Its message is read and the dialog dismissed, so
        // the next attempt shows a fresh one.
        fun refusal(): String {
            shadowOf(editor).clickMenuItem(1)
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            return dialog.findViewById<TextView>(android.R.id.message)!!.text.toString().also { dialog.dismiss() }
        }
        // With one hold and no name, the name check is reported first; only once a name is set
        // does the hold-count check answer, with bounds 2 and 30.
        editor.tap(8, 24)
        assertEquals(context.getString(R.string.climb_name_required), refusal())
        editor.findViewById<EditText>(R.id.name_input).setText("One Hold " + System.nanoTime())
        assertEquals(context.getString(R.string.climb_holds_out_of_range, 2, 30), refusal())
        assertFalse(editor.isFinishing)
    }

    /**
     * Unlike the local helper in the previous test, this waits until a dialog is showing, because
     * the route test's last refusal comes back from the server rather than at once.
     */
    private fun refusal(editor: Activity): String {
        shadowOf(editor).clickMenuItem(1)
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        return dialog.findViewById<TextView>(android.R.id.message)!!.text.toString().also { dialog.dismiss() }
    }

    @Test
    fun aRouteHasFramesEachWithEnoughHoldsAndNeedsThePermissionToSetRoutes() {
        val editor = editor(ClimbType.Route)
        val viewModel = ViewModelCache.getViewModel(cacheKey) as SetClimbViewModel
        editor.findViewById<EditText>(R.id.name_input).setText("Route " + System.nanoTime())
        editor.tap(8, 24)
        editor.tap(24, 24)
        // Frame 1 gets two holds, frame 2 gets one, and frame 3 gets two, so the label reads
        // "Frame 3 of 3".
        editor.findViewById<View>(R.id.next_frame).performClick()
        editor.tap(24, 40)
        editor.findViewById<View>(R.id.next_frame).performClick()
        editor.tap(40, 72)
        editor.tap(56, 72)
        assertEquals("Frame 3 of 3", editor.findViewById<TextView>(R.id.frame).text.toString())
        // The middle frame's single hold is below 2, so the save is refused with the range
        // message.
        assertEquals(context.getString(R.string.climb_holds_out_of_range, 2, 30), refusal(editor))
        // Dropping the one-hold middle frame moves the last frame down.
        editor.findViewById<View>(R.id.previous_frame).performClick()
        // previous_frame moves to frame 2 before remove_frame deletes it. The last frame's
        // placements then move from frame index 2 to 1, with frames counted from 0.
        editor.findViewById<View>(R.id.remove_frame).performClick()
        assertEquals(listOf(105 to 0, 106 to 0, 119 to 1, 120 to 1), viewModel.climbPlacements.map { it.placementId to it.frame })
        // A new user may not set routes: the server refuses and the editor stays open.
        assertEquals(context.getString(R.string.could_not_save_climb), refusal(editor))
        assertFalse(editor.isFinishing)
    }

    @Test
    fun aLongPressOnABetaVideoReportsIt() {
        // Opens the beta links for a climb uuid with 40. The test waits until position 1 is bound,
        // long-presses its thumbnail, confirms the dialog and expects the report toast.
        val screen = Robolectric.buildActivity(BetaLinksActivity::class.java,
            BetaLinksActivity.startIntent("a1f3c2e4b5d60718293a4b5c6d7e8f01", 40)).setup().visible().get()
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil { list.findViewHolderForAdapterPosition(1) != null }
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.beta_link_thumbnail_wrapper)
            .performLongClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The report is answered asynchronously, so the toast is awaited before it is compared.
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(context.getString(R.string.report_sent), ShadowToast.getTextOfLatestToast())
    }
}

/*
 * Drives the climb screens through Robolectric against CentralServerStandIn. The @Before step
 * signs up a fresh user. Each test then reaches a climb in one of two ways: openWall builds a wall
 * and taps it, or openLink opens a climb link. Both store the resulting activity and fragment in
 * the lateinit fields that the text, header, board and fling helpers read. Answers from worker
 * threads arrive on the main looper, so the tests pump it with idle() or waitFor before asserting.
 * Robolectric only records a sub-screen's start, so runForResult builds that screen and hands its
 * result back by hand.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.CentralServerStandIn
import com.galvira.auroraboard.R
import com.galvira.auroraboard.bizop.BuildWall
import com.galvira.auroraboard.local.BluetoothService
import com.galvira.auroraboard.local.LEDWall
import com.galvira.auroraboard.model.Exhibit
import com.galvira.auroraboard.model.ExhibitsFilter
import com.galvira.auroraboard.model.SignInDetails
import com.galvira.auroraboard.model.SignUpDetails
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.model.WallDetails
import com.galvira.auroraboard.remote.ReadExhibitsCallbacks
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.service.ClimbsServices
import com.galvira.auroraboard.viewmodel.WallClimbsViewModel
import java.time.Duration
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import com.galvira.auroraboard.controller.ClimbEditingTestSupport.tap

/** The climb screens as the app reaches them: a wall's climbs from the walls tab, one climb from its shared link. */
@RunWith(RobolectricTestRunner::class)
class ClimbScreensTest {
    /**
     * UUID of a climb that any freshly synced user can open. The tests expect it to be named "Warm
     * Up", and openWall can preselect it as the last viewed climb.
     */
    private val warmUp = "a1f3c2e4b5d60718293a4b5c6d7e8f01"
    /**
     * UUID of a draft that the known account signed in by aDraftIsShownToItsSetterOnly can see.
     * After that sync it stays stored on the device, yet another user gets the not-found view for
     * it.
     */
    private val draft = "d4a6f5b7e8a91a4b526d7e8f901a2b34"
    /**
     * Set only by openWall or openLink. Every helper that reads views, menus or the header goes
     * through these, so a test must open one of the two screens first.
     */
    private lateinit var activity: AppCompatActivity
    private lateinit var fragment: Fragment
    /**
     * Gives each test instance's wall its own serial number. The exhibit check in the board test
     * filters on this same value.
     */
    private val serialNumber = "SN-" + UUID.randomUUID().toString().take(8)

    /**
     * Runs before every test: the shared server must be up before any AllServices call, and each
     * test then works as a new user.
     */
    @Before
    fun signUpAndSync() {
        CentralServerStandIn.ensureRunning()
        signUp()
    }

    private fun signUp() {
        // Twelve hex characters from a random UUID keep names apart across tests sharing one
        // server. The sync result is not checked here, unlike in ClimbEditingTestSupport.
        val name = "u" + UUID.randomUUID().toString().replace("-", "").take(12)
        AllServices.signUp(SignUpDetails(name, "$name@example.com", "secret-pass"))
        AllServices.syncNow { }
    }

    /**
     * Runs every task queued on the main looper, where the screens' callbacks land. Call it after
     * each action that posts work and before reading the result.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Builds Home2Activity through create, start and resume with the given intent. A deep link's
     * action and data stay on that intent.
     */
    private fun home(intent: Intent = Intent()) = Robolectric.buildActivity(Home2Activity::class.java,
        intent.setClassName("com.galvira.decoyboard", Home2Activity::class.java.name)).setup().get()

    /**
     * Walks the fragment tree depth first, so fragments nested inside navigation hosts are found
     * as well as top-level ones.
     */
    private fun all(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }

    /** Opens a climb's shared link (what "share" sends) on the home screen. */
    private fun openLink(climbUUID: String) {
        // The host comes from the app's own string resource, so the URI matches the link form the
        // home screen routes to a climb.
        val host = RuntimeEnvironment.getApplication().getString(R.string.deep_link_host)
        activity = home(Intent(Intent.ACTION_VIEW, Uri.parse("https://$host/climbs/$climbUUID")))
        idle()
        // single() fails the test if the link opened no climb fragment or more than one.
        fragment = all(activity.supportFragmentManager).filterIsInstance<SimpleClimbFragment>().single()
    }

    /** Builds a wall, opens the home screen (walls tab) and taps the wall, as a user does. */
    private fun openWall(lastViewed: String? = null): Pair<Wall, WallClimbsViewModel> {
        // Needs a session; the @Before sign-up provides it, and a later signUp() replaces it.
        val userId = AllServices.readSession()!!.userId
        // The serial number passed here is the one the exhibit check in the board test filters on.
        BuildWall().execute(null, WallDetails(userId, "Wall $serialNumber", 1, true, 40, 1, 1, 7, serialNumber, setOf(1, 2, 3)))
        val wall = AllServices.readListedWalls(userId).first()
        // Saved before the home screen opens, so the climbs screen starts on that climb instead of
        // the first.
        lastViewed?.let { AllServices.saveLastViewedWallClimbUUID(wall.uuid, it) }
        activity = home()
        val walls = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // The walls list fills from a worker thread, so its first row is awaited before it is
        // clicked.
        waitFor { walls.findViewHolderForAdapterPosition(0) != null }
        walls.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle()
        fragment = all(activity.supportFragmentManager).filterIsInstance<WallClimbsMasterFragment>().single()
        // Returns the wall for the server-side checks and the view model whose summaries give the
        // expected climb names.
        return wall to (fragment as WallClimbsMasterFragment).viewModel as WallClimbsViewModel
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    /**
     * The i-th climb in the model's summary order, which is the order the fling test steps
     * through.
     */
    private fun name(model: WallClimbsViewModel, i: Int) = model.getClimbSummaries()[i].name
    private fun header() = activity.findViewById<ViewGroup>(R.id.header_details_wrapper)

    /**
     * Sends a down, a move and an up along y = 300 within 40 ms. The test below expects
     * fling(600f, 100f) to show the next climb and fling(100f, 600f) the previous one. Each fling
     * idles the looper before returning.
     */
    private fun fling(fromX: Float, toX: Float) {
        val view = activity.findViewById<View>(R.id.climb)
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 300f, 0))
        idle()
    }

    /**
     * Gives each condition ten seconds, shorter than HomeTabs' default of fifteen.
     */
    private fun waitFor(condition: () -> Boolean) = HomeTabs.waitFor("the screen", 10_000, condition)

    /**
     * Reads the private ledWall field of the Bluetooth service by reflection, to see which climb
     * and which LEDs were sent to the board.
     */
    private fun board() = BluetoothService::class.java.getDeclaredField("ledWall")
        .apply { isAccessible = true }.get(ClimbsServices.bluetoothService) as LEDWall

    @Test
    fun aWallsClimbsOpenOnTheFirstAndFlingToTheNextAndBack() {
        val (_, model) = openWall()
        // Needs at least two climbs, or the next and previous checks could not tell climbs apart.
        assertTrue(model.getClimbSummaries().size >= 2)
        assertEquals(name(model, 0), text(R.id.climb_name))
        fling(600f, 100f)
        assertEquals(name(model, 1), text(R.id.climb_name))
        fling(100f, 600f)
        assertEquals(name(model, 0), text(R.id.climb_name))
        // Right of the first climb wraps round to the last.
        fling(100f, 600f)
        assertEquals(name(model, model.getClimbSummaries().size - 1), text(R.id.climb_name))
    }

    @Test
    fun theConnectedBoardLightsTheClimbAndFollowsMirrorAndAngle() {
        // Opens on warmUp, so the board's expected climb is known without reading the screen.
        val (wall, _) = openWall(warmUp)
        val shadow = shadowOf(activity)
        shadow.clickMenuItem(R.id.connect)
        idle()
        // Bluetooth is off under Robolectric: the system request comes first.
        shadow.nextStartedActivityForResult?.let { shadow.receiveResult(it.intent, Activity.RESULT_OK, Intent()); idle() }
        // The dialog that follows the connect request; performItemClick at position 0 picks its
        // first item.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.listView.performItemClick(null, 0, 0)
        idle()
        // Expected LED state: every placement that has a position, mapped from position to colour,
        // for the wall's product size with or without mirroring.
        fun leds(mirror: Boolean) = AllServices.readClimbPlacementMinimalData(warmUp, wall.productSizeId, mirror, 0)
            .filter { it.position != null }.associate { it.position!! to it.ledColor }
        assertEquals(warmUp, board().climbUUID)
        assertEquals(leds(false), board().litLEDs)

        shadow.clickMenuItem(R.id.mirror)
        // Guards the mirror check: if both layouts were equal, the next assertion would prove
        // nothing.
        assertNotEquals(leds(false), leds(true))
        assertEquals(leds(true), board().litLEDs)

        // Captures the header's first child class and its difficulty text before the angle
        // changes; only the text is compared afterwards.
        val headerAt40 = header().getChildAt(0).javaClass to (header().findViewById<TextView>(R.id.difficulty)?.text)
        shadow.clickMenuItem(R.id.angle)
        val angleRequest = shadow.nextStartedActivityForResult
        assertEquals(ClimbAngleActivity::class.java.canonicalName, angleRequest.intent.component!!.className)
        // The angle screen's result carries the new angle as the string "20" under the "value"
        // extra.
        shadow.receiveResult(angleRequest.intent, Activity.RESULT_OK, Intent().putExtra("value", "20"))
        idle()
        assertEquals(20, AllServices.readCurrentAngle(wall))
        // The difficulty text must differ after the angle change, so the header is shown to follow
        // the new angle.
        assertNotEquals(headerAt40.second, header().findViewById<TextView>(R.id.difficulty)?.text)

        // The wall's serial number logs the shown climb as an exhibit of that board.
        waitFor {
            // Reset on every pass and filled by the success callback. A failure leaves it empty,
            // so the loop keeps asking until the timeout.
            var found = listOf<String>()
            AllServices.readExhibits(ExhibitsFilter(serialNumber), object : ReadExhibitsCallbacks {
                override fun onReadExhibitsSuccess(exhibits: List<Exhibit>, parameters: ExhibitsFilter) { found = exhibits.map { it.climbUUID } }
                override fun onReadExhibitsFailure(parameters: ExhibitsFilter) {}
            })
            warmUp in found
        }
        // ClimbsServices is reached statically, so its Bluetooth connection would otherwise carry
        // over into later tests.
        ClimbsServices.bluetoothService.disconnect()
    }

    @Test
    fun likingAClimbMarksItsHeader() {
        openWall(warmUp)
        // No liked marker may exist before the like; findViewById returns null when no view has
        // the id.
        assertEquals(null, header().findViewById<View>(R.id.liked))
        shadowOf(activity).clickMenuItem(R.id.like)
        // The like is first awaited as the "~flag" tag on the climb, then as the marker in the
        // header.
        waitFor { AllServices.readEntityHasTagWithName(warmUp, "~flag") }
        waitFor { header().findViewById<View>(R.id.liked) != null }
    }

    @Test
    fun theTimerMovesOnAfterShowingTheMirror() {
        val (_, model) = openWall()
        shadowOf(activity).clickMenuItem(R.id.timer)
        idle()
        // The timer dialog is a child of the climbs fragment. Choosing its first option starts the
        // timer and makes the timer view visible.
        val dialog = fragment.childFragmentManager.fragments.filterIsInstance<StartTimerDialogFragment>().first()
        dialog.onOptionClicked(dialog.viewModel.options.first())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.timer_view).visibility)
        // The layout is mirrored: the first time up shows the mirror, the second moves on. (Under Robolectric
        // the 15 ms ticks run slow, so the clock is advanced until each happens, within a bound.)
        fun advanceUntil(condition: () -> Boolean) {
            // At most 60 one-second steps. A condition that never holds ends the loop instead of
            // hanging, and the assertion after it then fails.
            var seconds = 0
            while (!condition() && seconds++ < 60) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        advanceUntil { model.mirrored }
        assertTrue(model.mirrored)
        assertEquals(name(model, 0), text(R.id.climb_name))
        advanceUntil { !model.mirrored }
        assertEquals(name(model, 1), text(R.id.climb_name))
    }

    @Test
    fun aDraftIsShownToItsSetterOnly() {
        // Signs in to the known account that sees the draft, and syncs so the draft reaches this
        // device.
        AllServices.signIn(SignInDetails("alex", "alex-pass"))
        AllServices.syncNow { }
        openLink(draft)
        assertEquals("Project Draft", text(R.id.climb_name))
        // The gutter view appears in the header only when the setter views the draft.
        assertNotNull(header().findViewById<View>(R.id.gutter))
        // Another user on this device: the draft is stored here but not shown; a listed climb is.
        signUp()
        // The draft is still stored locally after the user changes, so the not-found view comes
        // from a visibility rule, not from a missing record.
        assertNotNull(AllServices.readClimb(draft))
        openLink(draft)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.climb_not_found).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.climb_name).visibility)
        openLink(warmUp)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.climb_not_found).visibility)
        assertEquals("Warm Up", text(R.id.climb_name))
    }

    /**
     * Collects the text of every TextView under a view, depth first; other leaf views contribute
     * nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOf()
    }

    /** Starts the screen that the menu item asks a result of, lets it work and finish, and hands the result back. */
    private fun <A : Activity> runForResult(item: Int, screen: Class<A>, work: A.() -> Unit) {
        // Robolectric records the started activity instead of running it. So the screen is built
        // from the recorded intent, driven by work, and its result code and data are passed back
        // unchanged.
        val shadow = shadowOf(activity)
        shadow.clickMenuItem(item)
        val request = shadow.nextStartedActivityForResult
        val started = Robolectric.buildActivity(screen, request.intent).setup().visible().get()
        started.work()
        // Waits until the started screen has called finish(), after which its result is final.
        waitFor { started.isFinishing }
        shadow.receiveResult(request.intent, shadowOf(started).resultCode, shadowOf(started).resultIntent)
        idle()
    }

    @Test
    fun aSetBoulderIsSavedAsItsSettersDraftThenEditedAndPublished() {
        openWall(warmUp)
        runForResult(R.id.set_boulder, SetClimbHoldsActivity::class.java) {
            // Three taps in board units, using the 64 x 80 mapping of ClimbEditingTestSupport,
            // select three holds before the name is set and menu item 1 is clicked.
            tap(8, 24)
            tap(24, 40)
            tap(40, 72)
            findViewById<EditText>(R.id.name_input).setText("Set Draft")
            shadowOf(this).clickMenuItem(1)
        }
        assertEquals("Set Draft", text(R.id.climb_name))
        assertTrue("Draft" in texts(header()))
        // Rebuilds the options menu so edit and publish reflect the newly shown draft.
        activity.invalidateOptionsMenu()
        val menu = shadowOf(activity).optionsMenu
        assertTrue(menu.findItem(R.id.edit_climb).isVisible && menu.findItem(R.id.publish_climb).isVisible)

        runForResult(R.id.edit_climb, SetClimbHoldsActivity::class.java) {
            findViewById<EditText>(R.id.name_input).setText("Set Draft Renamed")
            shadowOf(this).clickMenuItem(1)
        }
        assertEquals("Set Draft Renamed", text(R.id.climb_name))
        runForResult(R.id.publish_climb, PublishClimbActivity::class.java) {
            findViewById<TextView>(R.id.submit_button).performClick()
        }
        assertFalse("Draft" in texts(header()))
        // The saved and published climb is the one the climbs screen now has selected.
        val uuid = (fragment as WallClimbsMasterFragment).viewModel.selectedClimbUUID!!
        assertFalse(AllServices.readClimb(uuid)!!.isDraft)
        // Hidden again, so the shared server's walls keep only the seeded climbs.
        runForResult(R.id.delist_climb, DelistClimbActivity::class.java) { findViewById<TextView>(R.id.submit_button).performClick() }
        assertFalse(AllServices.readClimb(uuid)!!.isListed)
    }

    @Test
    fun infoBetaVideosAndAnotherBoardOpenFromTheClimb() {
        // Opened by link, so the following buttons and menu items belong to the
        // SimpleClimbFragment screen.
        openLink(warmUp)
        val shadow = shadowOf(activity)
        activity.findViewById<View>(R.id.climb_info_button).performClick()
        // Builds the info screen from the intent its button recorded; nextStartedActivity consumes
        // that record.
        val info = Robolectric.buildActivity(ClimbInfoActivity::class.java, shadow.nextStartedActivity).setup().get()
        assertEquals("Warm Up", info.findViewById<TextView>(R.id.climb_name).text.toString())
        // The server counts no ascents at the shown angle yet.
        val angle = info.intent.getIntExtra(EXTRA_ANGLE, -1)
        // The angle comes from the intent's extra. The text is awaited because the ascent figures
        // arrive from the server after the screen opens.
        waitFor { info.findViewById<TextView>(R.id.difficulty_bars).text.toString() == "No ascents logged at $angle°." }

        activity.findViewById<View>(R.id.beta_links_button).performClick()
        val beta = Robolectric.buildActivity(BetaLinksActivity::class.java, shadow.nextStartedActivity).setup().get()
        // A header row, then one tile per listed link.
        assertEquals(AllServices.readBetaLinks(warmUp).size + 1, beta.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)

        // The reconfigure screen is built from the recorded request, so its result can be returned
        // by hand.
        shadow.clickMenuItem(R.id.reconfigure_wall)
        val request = shadow.nextStartedActivityForResult
        val reconfigure = Robolectric.buildActivity(ReconfigureWallActivity::class.java, request.intent).setup().get()
        // Falls back to searching the whole window when findViewById finds no list with this id.
        val walls = reconfigure.findViewById<RecyclerView>(R.id.recycler_view)
            ?: (reconfigure.window.decorView as ViewGroup).let { root -> findRecycler(root)!! }
        idle()
        // Clicking the first wall must set an OK result on the reconfigure screen; an OK with an
        // empty intent is then handed back.
        walls.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(reconfigure).resultCode)
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent())
        idle()
        // The same climb must still be shown after switching boards.
        assertEquals("Warm Up", text(R.id.climb_name))
    }

    @Test
    fun aLogbookEntryOpensItsClimb() {
        val screen = openLogbook(2, "alex")
        // Takes the position before the last adapter item; for example, 7 items give position 5.
        val last = screen.recycler.adapter!!.itemCount - 2
        val name = screen.text(last, R.id.name)
        screen.row(last).performClick()
        idle()
        // The entry must open its climb rather than the not-found view, with the same name as the
        // row.
        assertEquals(View.GONE, screen.activity.findViewById<View>(R.id.climb_not_found).visibility)
        assertEquals(name, screen.activity.findViewById<TextView>(R.id.climb_name).text.toString())
    }

    /**
     * Depth-first search that returns the first RecyclerView found, or null when the tree has
     * none.
     */
    private fun findRecycler(view: View): RecyclerView? = when (view) {
        is RecyclerView -> view
        is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { findRecycler(view.getChildAt(it)) }.firstOrNull()
        else -> null
    }
}

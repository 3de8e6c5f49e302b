package com.galvira.auroraboard.controller

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.galvira.auroraboard.CentralServerStandIn
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.Ascent
import com.galvira.auroraboard.model.AscentDetails
import com.galvira.auroraboard.model.AscentSeeds
import com.galvira.auroraboard.model.Bid
import com.galvira.auroraboard.model.BidDetails
import com.galvira.auroraboard.model.BidSeeds
import com.galvira.auroraboard.model.LogbookItem
import com.galvira.auroraboard.model.SignUpDetails
import com.galvira.auroraboard.remote.ReadLogbookCallbacks
import com.galvira.auroraboard.service.AllServices
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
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

/** Logging ascents and bids, and quick log, as the climb screen and the logbook start them. */
@RunWith(RobolectricTestRunner::class)
class LoggingTest {
    private val warmUp = "a1f3c2e4b5d60718293a4b5c6d7e8f01"
    private val crimpLine = "b2e4d3f5c6e70829304b5c6d7e8f9012"
    private val context get() = RuntimeEnvironment.getApplication()
    private var userID = 0

    @Before
    fun signUp() {
        CentralServerStandIn.ensureRunning()
        val name = "u" + UUID.randomUUID().toString().replace("-", "").take(12)
        userID = AllServices.signUp(SignUpDetails(name, "$name@example.com", "secret-pass")).userId
        AllServices.syncNow { }
    }

    private fun uuid() = UUID.randomUUID().toString().replace("-", "")

    private fun localLogbook(): List<LogbookItem> {
        var items = listOf<LogbookItem>()
        AllServices.readLogbook(context, userID, object : ReadLogbookCallbacks {
            override fun onReadLogbookSuccess(entries: List<LogbookItem>) { items = entries }
            override fun onReadLogbookFailure() {}
        })
        return items
    }

    private fun ascentSeeds(quality: Int?) =
        AscentSeeds(uuid(), AllServices.readClimb(warmUp)!!, 40, false, userID, 0, 1, quality, 16, false, "", Date())

    private fun saveClicked(activity: Activity) {
        shadowOf(activity).clickMenuItem(MENU_SAVE)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun anAscentIsStoredSentAndShownInTheLogbookUnderItsDay() {
        val seeds = ascentSeeds(null)
        val activity = Robolectric.buildActivity(CreateAscentActivity::class.java,
            CreateAscentActivity.newStartIntent(context, seeds)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val save = { activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(MENU_SAVE) }
        // No quality yet: Save is offered but disabled; a star sets it.
        assertFalse(save().isEnabled)
        activity.findViewById<View>(R.id.third_star).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(save().isEnabled)
        activity.findViewById<EditText>(R.id.comment).setText("  Top out!  ")
        saveClicked(activity)
        waitForMain { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)

        // The server's answer put it in the local logbook.
        val ascent = localLogbook().single() as Ascent
        assertEquals(listOf(seeds.uuid, 3, 16, "Top out!"), listOf(ascent.uuid, ascent.quality, ascent.difficulty, ascent.comment))

        val logbook = openLogbook(userID, "me")
        assertEquals(SimpleDateFormat("yyyy-MM-dd").format(Date()), logbook.text(1, R.id.label))
        assertEquals("Warm Up", logbook.text(2, R.id.name))
        assertEquals("V6 ", logbook.text(2, R.id.difficulty))
        assertEquals("Top out!", logbook.text(2, R.id.comment))
    }

    @Test
    fun aTooLongCommentShowsTheErrorAndSavesNothing() {
        val activity = Robolectric.buildActivity(CreateAscentActivity::class.java,
            CreateAscentActivity.newStartIntent(context, ascentSeeds(2))).setup().get()
        activity.findViewById<EditText>(R.id.comment).setText("x".repeat(256))
        saveClicked(activity)
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Could not save data.", dialog.findViewById<TextView>(android.R.id.message).text.toString())
        assertFalse(activity.isFinishing)
        assertEquals(listOf<LogbookItem>(), localLogbook())
    }

    @Test
    fun aBidIsStoredAndSent() {
        val seeds = BidSeeds(uuid(), AllServices.readClimb(crimpLine)!!, 30, true, 3, userID, "", Date())
        val activity = Robolectric.buildActivity(CreateBidActivity::class.java,
            CreateBidActivity.newStartIntent(context, seeds)).setup().get()
        activity.findViewById<EditText>(R.id.comment).setText("So close")
        saveClicked(activity)
        waitForMain { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val bid = localLogbook().single() as Bid
        assertEquals(listOf(seeds.uuid, 3, 30, true, "So close"), listOf(bid.uuid, bid.bidCount, bid.angle, bid.isMirror, bid.comment))
    }

    @Test
    fun quickLogSavesAnAscentAndABidAndFailsWhenSignedOut() {
        val store = ViewModelStore()
        val ascents = ViewModelProvider(store, QuickLogAscentViewModel.Factory()).get(QuickLogAscentViewModel::class.java)
        val bids = ViewModelProvider(store, QuickLogBidViewModel.Factory()).get(QuickLogBidViewModel::class.java)
        fun ascent() = AscentDetails(uuid(), warmUp, 40, false, userID, 0, 1, 2, 16, false, "", Date())
        ascents.save(ascent())
        bids.save(BidDetails(uuid(), userID, crimpLine, 40, false, 1, "", Date()))
        waitForMain { ascents.state.value == QuickLogAscentViewModel.State.SAVED && bids.state.value == QuickLogBidViewModel.State.SAVED }
        assertEquals(setOf(warmUp, crimpLine), localLogbook().map { it.climbUUID }.toSet())

        AllServices.signOut()
        ascents.save(ascent())
        waitForMain { ascents.state.value == QuickLogAscentViewModel.State.FAILED }
    }
}

package com.galvira.auroraboard.controller

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galvira.auroraboard.CentralServerStandIn
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.AscentDetails
import com.galvira.auroraboard.model.BidDetails
import com.galvira.auroraboard.model.LogbookRange
import com.galvira.auroraboard.model.SignUpDetails
import com.galvira.auroraboard.remote.SaveAscentCallbacks
import com.galvira.auroraboard.remote.SaveBidCallbacks
import com.galvira.auroraboard.service.AllServices
import com.github.mikephil.charting.charts.BarChart
import com.google.android.material.tabs.TabLayout
import java.util.Date
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment

/** The logbook screen: its rows, range tabs and chart, editing and deleting one's own entries. */
@RunWith(RobolectricTestRunner::class)
class LogbookTest {
    private val warmUp = "a1f3c2e4b5d60718293a4b5c6d7e8f01"
    private val crimpLine = "b2e4d3f5c6e70829304b5c6d7e8f9012"
    private val day = 24 * 3600_000L
    private var userID = 0
    private var username = ""

    @Before
    fun signUp() {
        CentralServerStandIn.ensureRunning()
        username = "u" + UUID.randomUUID().toString().replace("-", "").take(12)
        userID = AllServices.signUp(SignUpDetails(username, "$username@example.com", "secret-pass")).userId
        AllServices.syncNow { }
    }

    private fun uuid() = UUID.randomUUID().toString().replace("-", "")

    private fun logAscent(difficulty: Int, comment: String, ago: Long) =
        AllServices.saveAscent(AscentDetails(uuid(), warmUp, 40, false, userID, 1, 1, 2, difficulty, false, comment,
            Date(System.currentTimeMillis() - ago)), object : SaveAscentCallbacks {
            override fun onSaveAscentSuccess(details: AscentDetails) {}
            override fun onSaveAscentFailure() = error("not saved")
        })

    /** Opens the row's popup menu, picks Edit (0) or Delete (1), and returns the screen it starts. */
    private fun pick(screen: LogbookScreen, position: Int, item: Int): Intent {
        screen.row(position).findViewById<View>(R.id.menu).performClick()
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        fun find(view: View): ListView? = view as? ListView
            ?: (view as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(popup.contentView)!!.performItemClick(null, item, 0)
        return shadowOf(screen.activity).nextStartedActivityForResult.intent
    }

    private fun finishes(intent: Intent, act: (AppCompatActivity) -> Unit) {
        val className = intent.component!!.className
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(className) as Class<AppCompatActivity>, intent).setup().get()
        act(activity)
        waitForMain { activity.isFinishing }
        assertEquals(AppCompatActivity.RESULT_OK, shadowOf(activity).resultCode)
    }

    private fun edit(intent: Intent, comment: String) = finishes(intent) {
        it.findViewById<EditText>(R.id.comment)!!.setText(comment)
        shadowOf(it).clickMenuItem(MENU_SAVE)
    }

    private fun delete(intent: Intent) = finishes(intent) { it.findViewById<View>(R.id.submit_button)!!.performClick() }

    /** Coming back to the logbook reloads one's own entries. */
    private fun back(screen: LogbookScreen, shown: () -> Boolean) {
        screen.controller.pause().resume()
        waitForMain(shown)
    }

    @Test
    fun ownAscentsAndBidsAreEditedAndDeletedFromTheirMenu() {
        logAscent(16, "first", 60_000)
        AllServices.saveBid(BidDetails(uuid(), userID, crimpLine, 40, false, 2, "try", Date(System.currentTimeMillis() - 120_000)),
            object : SaveBidCallbacks {
                override fun onSaveBidSuccess(details: BidDetails) {}
                override fun onSaveBidFailure() = error("not saved")
            })
        val screen = openLogbook(userID, username)
        assertEquals(listOf("first", "try"), listOf(screen.text(2, R.id.comment), screen.text(3, R.id.comment)))

        var intent = pick(screen, 2, 0)
        assertEquals(CreateAscentActivity::class.java.name, intent.component!!.className)
        edit(intent, "second")
        back(screen) { screen.text(2, R.id.comment) == "second" }
        delete(pick(screen, 2, 1))
        back(screen) { screen.recycler.adapter!!.itemCount == 4 }

        intent = pick(screen, 2, 0)
        assertEquals(CreateBidActivity::class.java.name, intent.component!!.className)
        edit(intent, "again")
        back(screen) { screen.text(2, R.id.comment) == "again" }
        intent = pick(screen, 2, 1)
        assertEquals(DelistBidActivity::class.java.name, intent.component!!.className)
        delete(intent)
        back(screen) { screen.recycler.adapter!!.itemCount == 2 }
    }

    @Test
    fun theRangeTabsAndTheChartCountWhatWasLogged() {
        logAscent(16, "today", 0)
        logAscent(16, "last week", 3 * day)
        logAscent(13, "weeks ago", 20 * day)
        logAscent(13, "months ago", 100 * day)
        val screen = openLogbook(userID, username)
        fun shown(): List<Any> {
            val header = screen.row(0)
            val chart = header.findViewById<BarChart>(R.id.difficulty_chart)
            val bars = chart.data!!.getDataSetByIndex(0)
            return listOf(header.findViewById<TextView>(R.id.sessions).text.toString(),
                header.findViewById<TextView>(R.id.ascents).text.toString(),
                (0 until bars.entryCount).map { chart.xAxis.valueFormatter!!.getFormattedValue(it.toFloat()) + "=" + bars.getEntryForIndex(it).y.toInt() })
        }
        assertEquals(listOf("4", "4", listOf("V6=2", "V3=2")), shown())
        val tabs = screen.activity.findViewById<TabLayout>(R.id.tabs)
        tabs.getTabAt(1)!!.select()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("2", "2", listOf("V6=2")), shown())
        tabs.getTabAt(2)!!.select()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("3", "3", listOf("V6=2", "V3=1")), shown())
        // The range is kept for this logbook.
        assertEquals(LogbookRange.MONTH, AllServices.readAscentsFilter(userID)!!.range)
    }

    @Test
    fun anotherUsersLogbookComesFromTheServerAndAPrivateOneFails() {
        // alex's seeded ascent is on the server only; it is not this user's to edit.
        val screen = openLogbook(2, "alex")
        assertEquals("alex", screen.activity.findViewById<TextView>(R.id.username)!!.text.toString())
        val last = screen.recycler.adapter!!.itemCount - 2
        assertEquals("Sharp but fun.", screen.text(last, R.id.comment))
        assertEquals(View.GONE, screen.row(last).findViewById<View>(R.id.menu).visibility)

        val intent = Intent(screen.activity, LogbookHostActivity::class.java).putExtras(LogbookMasterFragmentArgs(3, "sam", false).toBundle())
        val closed = LogbookScreen(Robolectric.buildActivity(LogbookHostActivity::class.java, intent).setup())
        waitForMain { closed.row(1).findViewById<View>(R.id.error).visibility == View.VISIBLE }
    }
}

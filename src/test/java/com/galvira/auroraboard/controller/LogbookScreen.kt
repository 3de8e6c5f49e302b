package com.galvira.auroraboard.controller

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The logbook as a user sees it in the home screen's profile tab: its rows (0 is the header). */
class LogbookScreen(val controller: ActivityController<Home2Activity>) {
    val activity: Home2Activity get() = controller.get()
    /** The screen shown in the profile tab. */
    val current: Fragment get() = activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.primaryNavigationFragment!!
    val recycler: RecyclerView get() = current.requireView().findViewById(R.id.recycler_view)

    fun row(position: Int): View {
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 1080, 20000)
        return recycler.findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun text(position: Int, id: Int): String = row(position).findViewById<TextView>(id).text.toString()
}

/** Helpers of the logging and logbook tests. */
object LogbookTestSupport {
    /** Runs the main looper until the condition holds (the app's workers post their results to it). */
    fun waitForMain(condition: () -> Boolean) = HomeTabs.waitFor("the screen", 15_000, condition)
}

/**
 * Opens ownerID's logbook from the home screen's profile tab with logbook_action, as a profile's
 * logbook row does, and waits until it has loaded (rows, or the footer's error).
 */
fun openLogbook(ownerID: Int, username: String): LogbookScreen {
    val intent = Intent().setClassName("com.galvira.decoyboard", Home2Activity::class.java.name)
    val screen = LogbookScreen(Robolectric.buildActivity(Home2Activity::class.java, intent).setup())
    screen.activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.profile_navigation
    shadowOf(Looper.getMainLooper()).idle()
    (screen.activity.supportFragmentManager.primaryNavigationFragment as NavHostFragment).navController
        .navigate(R.id.logbook_action, LogbookMasterFragmentArgs(ownerID, username, false).toBundle())
    LogbookTestSupport.waitForMain { screen.current is LogbookMasterFragment &&
        (screen.recycler.adapter!!.itemCount > 2 || screen.row(1).findViewById<View>(R.id.error).visibility == View.VISIBLE) }
    return screen
}

package com.galvira.auroraboard.controller

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import com.galvira.auroraboard.R

/**
 * Test host: the app's profile graph with the logbook destination reached with the intent's
 * extras (LogbookMasterFragmentArgs), as logbook_action reaches it from a profile.
 */
class LogbookHostActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_AuroraBoard_NoActionBar)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment)
        val host = NavHostFragment()
        supportFragmentManager.beginTransaction().add(R.id.fragment_container, host)
            .setPrimaryNavigationFragment(host).commitNow()
        val graph = host.navController.navInflater.inflate(R.navigation.profile_navigation)
        graph.startDestination = R.id.logbook_destination
        host.navController.setGraph(graph, intent.extras)
    }
}

/** The logbook screen as a user sees it: its rows (position 0 is the header) and what they show. */
class LogbookScreen(val controller: org.robolectric.android.controller.ActivityController<LogbookHostActivity>) {
    val activity: LogbookHostActivity get() = controller.get()
    val recycler: androidx.recyclerview.widget.RecyclerView get() = activity.findViewById(R.id.recycler_view)

    fun row(position: Int): android.view.View {
        val exactly = android.view.View.MeasureSpec.EXACTLY
        recycler.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, exactly),
            android.view.View.MeasureSpec.makeMeasureSpec(20000, exactly))
        recycler.layout(0, 0, 1080, 20000)
        return recycler.findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun text(position: Int, id: Int): String = row(position).findViewById<android.widget.TextView>(id).text.toString()
}

/** Runs the main looper until the condition holds (the app's workers post their results to it). */
fun waitForMain(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(20)
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
    }
}

/** Opens ownerID's logbook and waits until its rows are loaded. */
fun openLogbook(ownerID: Int, username: String): LogbookScreen {
    val context = org.robolectric.RuntimeEnvironment.getApplication()
    val intent = android.content.Intent(context, LogbookHostActivity::class.java)
        .putExtras(LogbookMasterFragmentArgs(ownerID, username, false).toBundle())
    val screen = LogbookScreen(org.robolectric.Robolectric.buildActivity(LogbookHostActivity::class.java, intent).setup())
    waitForMain { screen.recycler.adapter!!.itemCount > 2 }
    return screen
}

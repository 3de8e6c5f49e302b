package com.galvira.auroraboard.controller

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R
import org.robolectric.Shadows.shadowOf

/**
 * Hosts one of the app's navigation graphs (extra "graph") in a NavHostFragment, as the home
 * screen's tabs do, for tests of the screens inside it.
 */
class NavHostTestActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_AuroraBoard_NoActionBar)
        super.onCreate(savedInstanceState)
        val host = NavHostFragment.create(intent.getIntExtra("graph", R.navigation.profile_navigation))
        supportFragmentManager.beginTransaction().add(android.R.id.content, host).setPrimaryNavigationFragment(host).commitNow()
    }

    val navController: NavController get() = (supportFragmentManager.primaryNavigationFragment as NavHostFragment).navController
    val current: Fragment? get() = supportFragmentManager.primaryNavigationFragment?.childFragmentManager?.primaryNavigationFragment
}

/** Runs the main looper until the condition holds (worker threads answer through it). */
fun waitFor(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
        Thread.sleep(50)
    }
}

/** The texts of the views with this id in a list's rows. */
fun RecyclerView.texts(id: Int): List<String> {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 4000)
    return (0 until childCount).mapNotNull { getChildAt(it).findViewById<TextView>(id)?.text?.toString() }
}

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

/** Lays the list out tall enough for all its rows. */
fun RecyclerView.layOut() {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 4000)
}

/** The texts of the views with this id in a list's rows. */
fun RecyclerView.texts(id: Int): List<String> {
    layOut()
    return (0 until childCount).mapNotNull { getChildAt(it).findViewById<TextView>(id)?.text?.toString() }
}

/** The row of a list that shows this text somewhere in it. */
fun RecyclerView.rowWithText(text: String): View? {
    layOut()
    fun has(v: View): Boolean = (v as? TextView)?.text?.toString() == text ||
        (v is android.view.ViewGroup && (0 until v.childCount).any { has(v.getChildAt(it)) })
    return (0 until childCount).map { getChildAt(it) }.firstOrNull { has(it) }
}

package com.galvira.auroraboard.controller

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Test helpers: the home screen's tabs and the lists in them. */
object HomeTabs {
    /** Home2Activity as the splash screen starts it, showing the given bottom tab. */
    fun launch(tab: Int): Home2Activity {
        val intent = Intent().setClassName("com.galvira.decoyboard", Home2Activity::class.java.name)
        val home = Robolectric.buildActivity(Home2Activity::class.java, intent).setup().get()
        home.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = tab
        shadowOf(Looper.getMainLooper()).idle()
        return home
    }

    fun navController(home: Home2Activity): NavController =
        (home.supportFragmentManager.primaryNavigationFragment as NavHostFragment).navController

    fun current(home: Home2Activity): Fragment? =
        home.supportFragmentManager.primaryNavigationFragment?.childFragmentManager?.primaryNavigationFragment

    /** Runs the main looper until the condition holds (worker threads answer through it). */
    fun waitFor(what: String, timeoutMillis: Long = 15_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    /** Lays the list out tall enough for all its rows. */
    private fun layOut(list: RecyclerView) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
    }

    /** The texts of the views with this id in a list's rows. */
    fun texts(list: RecyclerView, id: Int): List<String> {
        layOut(list)
        return (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(id)?.text?.toString() }
    }

    /** The row of a list that shows this text somewhere in it. */
    fun rowWithText(list: RecyclerView, text: String): View? {
        layOut(list)
        fun has(v: View): Boolean = (v as? TextView)?.text?.toString() == text ||
            (v is ViewGroup && (0 until v.childCount).any { has(v.getChildAt(it)) })
        return (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { has(it) }
    }
}

/*
 * Inflates each listed layout in an activity themed Theme_AuroraBoard_NoActionBar, sets its
 * toolbar title, and checks that the TextView showing that title is drawn white.
 */
package com.galvira.auroraboard.controller

import android.graphics.Color
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.galvira.auroraboard.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The screens' own bars, on the app's theme. */
@RunWith(RobolectricTestRunner::class)
class ToolbarsTest {
    @Test
    fun everyBarShowsItsTitleInWhite() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        // The theme is set before setup, so the activity context used for inflating carries it.
        controller.get().setTheme(R.style.Theme_AuroraBoard_NoActionBar)
        val activity = controller.setup().get()
        val layouts = listOf(R.layout.edit_circuit, R.layout.edit_profile, R.layout.fragment_circuit, R.layout.fragment_climb,
            R.layout.fragment_create_ascent, R.layout.fragment_create_bid, R.layout.fragment_exhibits, R.layout.fragment_follows,
            R.layout.fragment_logbook_master, R.layout.fragment_profile, R.layout.fragment_user_beta_links, R.layout.fragment_walls)
        for (layout in layouts) {
            val toolbar = LayoutInflater.from(activity).inflate(layout, null).findViewById<Toolbar>(R.id.toolbar)
            toolbar.title = "Title"
            // The title view is found among the Toolbar's direct children by its text; single
            // fails when none or more than one match.
            val title = (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<TextView>().single { it.text == "Title" }
            // The layout's resource entry name is the assertion message, so a failure names the
            // layout.
            assertEquals(activity.resources.getResourceEntryName(layout), Color.WHITE, title.currentTextColor)
        }
    }
}

/*
 * Tests SearchActivity, the screen that edits a wall's climb filter. setUp signs up and syncs a
 * new user, builds a wall with BuildWall, caches a WallClimbsViewModel for it and starts the
 * screen with the cache key. Each row is found by its label string. Taps, dialog picks and switch
 * changes are read back right away from the wall's saved filter, so each change is saved as it is
 * made. wallClimbs runs the wall's climb query with that filter, and assertCountFollows checks
 * that the Climbs row shows the count of what it lists. The setter and circuit pickers are
 * separate activities whose results are handed back with receiveResult.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import com.galvira.auroraboard.CentralServerStandIn
import com.galvira.auroraboard.R
import com.galvira.auroraboard.bizop.BuildWall
import com.galvira.auroraboard.model.CircuitDetails
import com.galvira.auroraboard.model.ClimbFilter
import com.galvira.auroraboard.model.SignUpDetails
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.model.WallDetails
import com.galvira.auroraboard.remote.SaveCircuitCallbacks
import com.galvira.auroraboard.remote.SaveCircuitClimbsCallbacks
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.service.ViewModelCache
import com.galvira.auroraboard.service.getSqliteDatabase
import com.galvira.auroraboard.viewmodel.WallClimbsViewModel
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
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

/** The search screen as the wall's climbs screen starts it, on a wall of a new user after a sync. */
@RunWith(RobolectricTestRunner::class)
class SearchActivityTest {
    /**
     * The wall setUp built, the new user's only listed wall.
     */
    private lateinit var wall: Wall
    private lateinit var activity: SearchActivity

    @Before
    fun setUp() {
        CentralServerStandIn.ensureRunning()
        val name = "u" + UUID.randomUUID().toString().replace("-", "").take(12)
        val session = AllServices.signUp(SignUpDetails(name, "$name@example.com", "secret-pass"))
        var synced = false
        AllServices.syncNow { synced = it }
        // A failed sync stops the test here rather than in a later assertion.
        assertTrue(synced)
        BuildWall().execute(null, WallDetails(session.userId, "Wall $name", 1, true, 40, 1, 1, 7, null, setOf(1, 2, 3)))
        // single() also checks that the new user lists exactly this one wall.
        wall = AllServices.readListedWalls(session.userId).single()
        // The view model is kept in ViewModelCache; the intent carries only the returned key.
        val key = ViewModelCache.cacheViewModel(WallClimbsViewModel(wall))
        val intent = SearchActivity.newStartIntent(RuntimeEnvironment.getApplication(), key)
        activity = Robolectric.buildActivity(SearchActivity::class.java, intent).setup().get()
    }

    private fun string(id: Int) = activity.getString(id)

    /**
     * The list row whose label is the given string; single throws when none or several match.
     */
    private fun row(labelId: Int): View {
        val list = activity.findViewById<ViewGroup>(R.id.list)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.label).text == string(labelId) }
    }

    private fun detail(labelId: Int) = row(labelId).findViewById<TextView>(R.id.detail).text.toString()

    private fun slider(labelId: Int) = row(labelId).findViewById<SwitchCompat>(R.id.slider)

    private fun filter() = AllServices.readWallClimbFilter(wall.uuid)

    /** The names the wall's climbs screen lists with the saved filter. */
    private fun wallClimbs(f: ClimbFilter = filter()) = AllServices.readClimbSummaries(wall, AllServices.readCurrentAngle(wall),
        true, f.climbName, f.setterName, f.minDifficulty, f.maxDifficulty, f.includeBoulders, f.includeRoutes,
        f.includeEstablisheds, f.includeProjects, f.includeDrafts, f.includeClimbedClimbs, f.includeAttemptedClimbs,
        f.includeUnattemptedClimbs, f.requireLike, f.includeBlocked, f.requireBetaLinks, f.requireTall,
        f.requireBenchmark, f.anyOfCircuitUUIDs, f.allOfCircuitUUIDs, f.noneOfCircuitUUIDs, f.sort, 100, 0,
        AllServices.displayBids(activity)).map { it.name }.toSet()

    /**
     * The list the filter gives and the Climbs row's number must agree.
     */
    private fun assertCountFollows(expected: Set<String>) {
        assertEquals(expected, wallClimbs())
        assertEquals(expected.size.toString(), detail(R.string.Climbs))
    }

    /** Taps the row, then the dialog option whose label starts with the text. */
    private fun pickInDialog(labelId: Int, option: String) {
        // The row's tap shows the picker dialog through work posted on the main looper, hence the
        // idle.
        row(labelId).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The dialog belongs to the fragment shown under the tag SinglePickerFragment.
        val dialog = (activity.supportFragmentManager.findFragmentByTag("SinglePickerFragment") as DialogFragment)
            .dialog as AlertDialog
        val listView = dialog.listView
        // Options are multi-line labels, such as V8 over 7b. A prefix ending in a line break
        // therefore matches only the option whose first line is exactly that grade, and single
        // fails unless exactly one option does.
        val position = (0 until listView.adapter.count).single { listView.adapter.getItem(it).toString().startsWith(option) }
        // The click goes through with the adapter's view for that position, and idling lets the
        // pick be saved.
        listView.performItemClick(listView.adapter.getView(position, null, listView), position, position.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aGradeRangeAndASwitchNarrowTheCountAndTheWallsClimbs() {
        val all = wallClimbs()
        assertCountFollows(all)
        // The wall lists three climbs with the default filter.
        assertEquals(setOf("Warm Up", "Crimp Line", "Endurance Loop"), all)

        // Difficulty 16.5 (Warm Up) is below V8 with its half grade of slack; a climb without stats
        // at the angle (Endurance Loop) always passes.
        pickInDialog(R.string.MinDifficulty, "V8\n")
        // V8 is stored as difficulty 18; with half a grade of slack the bar is 17.5, still above
        // Warm Up's 16.5.
        assertEquals(18, filter().minDifficulty)
        assertEquals("V8\n7b", detail(R.string.MinDifficulty))
        assertCountFollows(setOf("Crimp Line", "Endurance Loop"))
        // A minimum above the maximum lifts the maximum with it.
        pickInDialog(R.string.MaxDifficulty, "V7\n")
        pickInDialog(R.string.MinDifficulty, "V8\n")
        assertEquals(18 to 18, filter().minDifficulty to filter().maxDifficulty)
        assertEquals("V8\n7b", detail(R.string.MaxDifficulty))
        assertCountFollows(setOf("Crimp Line", "Endurance Loop"))

        // Leaving out routes keeps the one-frame climbs; boulders and routes are never both left
        // out, so then leaving out boulders turns routes back on.
        slider(R.string.IncludeRoutes).performClick()
        assertFalse(filter().includeRoutes)
        assertCountFollows(setOf("Crimp Line"))
        // Turning boulders off as well would leave nothing, so routes come back on.
        slider(R.string.IncludeBoulders).performClick()
        assertEquals(false to true, filter().includeBoulders to filter().includeRoutes)
        // The switches show the saved values.
        assertEquals(false to true, slider(R.string.IncludeBoulders).isChecked to slider(R.string.IncludeRoutes).isChecked)
        assertCountFollows(setOf("Endurance Loop"))
    }

    @Test
    fun theSetterPickerListsTheWallsSettersAndItsChoiceOrClearFilters() {
        // The setter row starts SinglePickerActivity for a result; the test builds it from the
        // captured intent.
        row(R.string.Username).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(SinglePickerActivity::class.java, started.intent).setup().get()
        val options = picker.findViewById<ViewGroup>(R.id.list)
        val rows = (0 until options.childCount).map { options.getChildAt(it) }
        // The rows must list the wall's setters by username with their climb counts, in username
        // order.
        val setters = AllServices.readSetters(wall, true).sortedBy { it.username }
        assertEquals(setters.map { it.username to it.countOfClimbs.toString() },
            rows.map { it.findViewById<TextView>(R.id.label).text.toString() to it.findViewById<TextView>(R.id.detail).text.toString() })
        // Tapping alex answers the pick and finishes the picker.
        rows.single { it.findViewById<TextView>(R.id.label).text == "alex" }.performClick()
        assertTrue(picker.isFinishing)
        // The picker's result code and intent go back to the search screen as its activity result.
        shadowOf(activity).receiveResult(started.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        assertEquals("alex", filter().setterName)
        assertEquals("alex", detail(R.string.Username))
        // Expected are those of alex's climbs that the default filter also lists, since the setter
        // filter only narrows that list.
        assertCountFollows(setOf("Warm Up", "Project Draft").intersect(wallClimbs(ClimbFilter())))

        // The picker's clear button answers no value, which removes the setter filter.
        row(R.string.Username).performClick()
        val again = shadowOf(activity).nextStartedActivityForResult
        val clearing = Robolectric.buildActivity(SinglePickerActivity::class.java, again.intent).setup().get()
        // Menu item 1 is the picker's clear button.
        shadowOf(clearing).clickMenuItem(1)
        shadowOf(activity).receiveResult(again.intent, shadowOf(clearing).resultCode, shadowOf(clearing).resultIntent)
        assertEquals(null, filter().setterName)
        // With no setter, the row shows the none string.
        assertEquals(string(R.string.none), detail(R.string.Username))
    }

    @Test
    fun theCircuitPickerSetsTheAnyOfCircuitsShownAsChips() {
        // A new circuit named Mine.
        val circuit = CircuitDetails(UUID.randomUUID().toString().replace("-", ""), "Mine", "", "FF0000", true)
        AllServices.saveCircuit(circuit, object : SaveCircuitCallbacks {
            override fun onSaveCircuitSuccess(details: CircuitDetails) {}
            override fun onSaveCircuitFailure() {}
        })
        // Only the climb with this UUID, the one listed as Warm Up, goes into the circuit.
        AllServices.saveCircuitClimbs(circuit.uuid, listOf("a1f3c2e4b5d60718293a4b5c6d7e8f01"), object : SaveCircuitClimbsCallbacks {
            override fun onSaveCircuitClimbsSuccess() {}
            override fun onSaveCircuitClimbsFailure() {}
        })
        row(R.string.Any_of).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(CircuitPickerActivity::class.java, started.intent).setup().get()
        // The picker's first row is the circuit's, and its switch starts off.
        val switch = picker.findViewById<ViewGroup>(R.id.list).getChildAt(0).findViewById<SwitchCompat>(R.id.slider)
        assertFalse(switch.isChecked)
        switch.performClick()
        // The home button finishes the picker with the chosen circuits as its result.
        shadowOf(picker).clickMenuItem(android.R.id.home)
        assertTrue(picker.isFinishing)
        shadowOf(activity).receiveResult(started.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        // The pick goes to any-of, not to all-of or none-of.
        assertEquals(listOf(circuit.uuid), filter().anyOfCircuitUUIDs)
        val chips = row(R.string.Any_of).findViewById<ChipGroup>(R.id.circuit_list)
        assertEquals(listOf("Mine"), (0 until chips.childCount).map { (chips.getChildAt(it) as Chip).text.toString() })
        // The none-of row shows no chips.
        assertEquals(0, row(R.string.None_of).findViewById<ChipGroup>(R.id.circuit_list).childCount)
        assertCountFollows(setOf("Warm Up"))
    }

    @Test
    fun sortingByRandomReshufflesTheWallsClimbsOnLeaving() {
        // Counts the rows in climb_random_positions, the table the random order fills.
        fun positions() = getSqliteDatabase(AllServices).rawQuery("SELECT COUNT(*) FROM climb_random_positions", null)
            .use { it.moveToFirst(); it.getInt(0) }
        pickInDialog(R.string.Order, string(R.string.sort_random))
        assertEquals("random", filter().sort)
        assertEquals(string(R.string.sort_random), detail(R.string.Order))
        // Choosing random saves the sort but fills no positions yet.
        assertEquals(0, positions())

        // Leaving with the home button finishes with RESULT_OK and fills the table with at least
        // one row per listed climb.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(positions() >= wallClimbs().size && wallClimbs().isNotEmpty())
    }

    @Test
    fun clearRestoresTheDefaultsButKeepsTheClimbName() {
        val all = wallClimbs()
        // A climb name saved directly, which clear must keep.
        AllServices.saveWallClimbFilter(wall.uuid, ClimbFilter().newChangingClimbName("Line"))
        pickInDialog(R.string.MinDifficulty, "V8\n")
        pickInDialog(R.string.Order, string(R.string.sort_newest))
        // Switches flipped from their defaults: establisheds off, tall required.
        slider(R.string.IncludeEstablisheds).performClick()
        slider(R.string.RequireTall).performClick()

        // The clear menu item resets the filter except for its climb name.
        shadowOf(activity).clickMenuItem(R.id.clear)
        val cleared = filter()
        assertEquals("Line", cleared.climbName)
        // Compared through toData as text against the default filter that carries the name Line.
        assertEquals(ClimbFilter().newChangingClimbName("Line").toData().toString(), cleared.toData().toString())
        assertEquals(string(R.string.none), detail(R.string.MinDifficulty))
        assertEquals(string(R.string.sort_best), detail(R.string.Order))
        assertTrue(slider(R.string.IncludeEstablisheds).isChecked)
        assertFalse(slider(R.string.RequireTall).isChecked)
        // Only the name filter is left, so the list holds the climbs whose names contain Line.
        assertCountFollows(all.filter { "Line" in it }.toSet())
    }
}

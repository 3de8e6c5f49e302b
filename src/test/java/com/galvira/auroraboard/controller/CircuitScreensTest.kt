/*
 * Walks the whole circuit flow through each activity as a real screen would start it.
 * EditCircuitActivity creates the circuit, and CircuitClimbActivity puts one climb in it. The
 * profile tab opens the circuit, where a row is moved up, and DelistCircuitActivity deletes it.
 * Each step is checked against AllServices or the server. Asynchronous steps are awaited with
 * waitUntil, and an activity the app would start for a result is built directly from the intent
 * Robolectric recorded.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.Circuit
import com.galvira.auroraboard.model.CircuitDetails
import com.galvira.auroraboard.remote.ReadCircuitCallbacks
import com.galvira.auroraboard.remote.SaveClimbCircuitsCallbacks
import com.galvira.auroraboard.service.AllServices
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.galvira.auroraboard.controller.ClimbEditingTestSupport.signUpAndSync
import com.galvira.auroraboard.controller.ClimbEditingTestSupport.tapAt
import com.galvira.auroraboard.controller.ClimbEditingTestSupport.waitUntil
import com.galvira.auroraboard.controller.HomeTabs.rowWithText

/** Circuits: create one, put a climb in it, see and order its climbs, delete it. */
@RunWith(RobolectricTestRunner::class)
class CircuitScreensTest {
    /**
     * The seeded climbs that the assertions below name "Warm Up" and "Crimp Line".
     */
    private val warmUp = "a1f3c2e4b5d60718293a4b5c6d7e8f01"
    private val crimpLine = "b2e4d3f5c6e70829304b5c6d7e8f9012"

    @Before
    fun signUp() = signUpAndSync()

    // The circuit as the profile tab opens it: a tap on its name in the circuit's row.
    private fun circuitScreen(name: String): Pair<Home2Activity, RecyclerView> {
        val host = HomeTabs.launch(R.id.profile_navigation)
        val profile = host.findViewById<RecyclerView>(R.id.recycler_view)
        // The profile's rows load asynchronously, so the circuit's row is awaited before it is
        // tapped.
        waitUntil { rowWithText(profile, name) != null }
        val row = rowWithText(profile, name)!!
        val chip = row.findViewById<View>(R.id.name)
        // The tap lands at the centre of the name view, in the row's coordinates.
        row.tapAt(chip.left + chip.width / 2f, chip.top + chip.height / 2f)
        // The list is ready once both climbs put in the circuit are laid out.
        waitUntil { host.findViewById<RecyclerView>(R.id.list)?.childCount == 2 }
        return Pair(host, host.findViewById(R.id.list))
    }

    /**
     * climbUUIDs is filled only if the success callback has run by the time readCircuit returns.
     * Otherwise the empty list is returned, and callers poll it through waitUntil.
     */
    private fun order(circuitUUID: String): List<String> {
        var climbUUIDs = listOf<String>()
        AllServices.readCircuit(circuitUUID, object : ReadCircuitCallbacks {
            override fun onReadCircuitSuccess(circuit: Circuit) { climbUUIDs = circuit.climbUUIDs }
            override fun onReadCircuitFailure() {}
        })
        return climbUUIDs
    }

    /**
     * Every row must be laid out; a position without a view holder throws.
     */
    private fun RecyclerView.names() = (0 until adapter!!.itemCount).map {
        findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.name).text.toString()
    }

    @Test
    fun createACircuitPutAClimbInItSeeAndOrderItsClimbsAndDeleteIt() {
        // Created as the profile's menu starts it.
        val edit = Robolectric.buildActivity(EditCircuitActivity::class.java,
            EditCircuitActivity.startIntent(R.string.Create_Circuit, CircuitDetails())).setup().get()
        // 45 characters: the editor allows 50.
        val name = "Circuit ${System.nanoTime() % 100000} of warm ups and crimps".padEnd(45, '.')
        edit.findViewById<EditText>(R.id.name_input).setText(name)
        // Clicks the menu item with id 1, which saves and finishes the editor.
        shadowOf(edit).clickMenuItem(1)
        waitUntil { edit.isFinishing }
        // The created circuit, with its UUID, is read back from the editor's result intent.
        val circuit = EditCircuitActivity.circuit(shadowOf(edit).resultIntent)
        // The freshly signed-up user has only this circuit.
        assertEquals(listOf(name), AllServices.readCircuitDetails().map { it.name })

        // Put in from the climb screen's label item.
        val label = Robolectric.buildActivity(CircuitClimbActivity::class.java,
            CircuitClimbActivity.startIntent(warmUp)).setup().get()
        // The first and only checkbox is the circuit just created.
        val box = label.findViewById<LinearLayout>(R.id.circuit_list).getChildAt(0) as CheckBox
        assertEquals(name, box.text)
        box.isChecked = true
        shadowOf(label).clickMenuItem(1)
        waitUntil { label.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(label).resultCode)
        assertEquals(listOf(circuit.uuid), AllServices.readCircuitDetails(warmUp).map { it.uuid })
        // The second climb is added through the service directly. Both callbacks are empty, so the
        // outcome is checked only later, when the circuit screen waits for two rows.
        AllServices.saveClimbCircuits(crimpLine, setOf(circuit.uuid), object : SaveClimbCircuitsCallbacks {
            override fun onSaveClimbCircuitsSuccess() {}
            override fun onSaveClimbCircuitsFailure() {}
        })

        // Seen in the circuit; moving the second climb up orders it first, on the server too.
        val (host, list) = circuitScreen(name)
        assertEquals(listOf("Warm Up", "Crimp Line"), list.names())
        // Row 1 is Crimp Line; moving it up should swap the two climbs.
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.move_up).performClick()
        // The server's order is polled until the swap has been saved.
        waitUntil { order(circuit.uuid) == listOf(crimpLine, warmUp) }
        assertEquals(listOf("Crimp Line", "Warm Up"), list.names())

        // Deleted from its menu.
        shadowOf(host).clickMenuItem(2)
        val started = shadowOf(host).nextStartedActivityForResult
        val delist = Robolectric.buildActivity(DelistCircuitActivity::class.java, started.intent).setup().get()
        delist.findViewById<TextView>(R.id.submit_button).performClick()
        waitUntil { delist.isFinishing }
        // Once the delete finishes, the user has no circuits left.
        assertTrue(AllServices.readCircuitDetails().isEmpty())
    }
}

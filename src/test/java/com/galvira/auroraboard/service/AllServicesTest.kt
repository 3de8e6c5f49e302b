/*
 * Runs the AllServices facade end to end: sign-up, sign-in and sign-out, sync into the local
 * database, saving and delisting logbook items and circuits, exhibit logging, and the Bluetooth
 * display. Each test signs in a seeded user or signs up a fresh one, and the session AllServices
 * keeps decides which user later calls act for. Tests that read catalogue rows call sync first.
 * Callback outcomes are recorded as strings in outcomes, so one assertion checks that each
 * callback ran and in what order. The exhibit test polls because that write happens off the
 * calling thread, and the Bluetooth test idles the main looper so disconnect notices get
 * delivered.
 */
package com.galvira.auroraboard.service

import android.os.Looper
import com.galvira.auroraboard.CentralServerStandIn
import com.galvira.auroraboard.bizop.BuildWall
import com.galvira.auroraboard.failure.ValidationException
import com.galvira.auroraboard.local.BluetoothServiceObserver
import com.galvira.auroraboard.local.ConnectionKind
import com.galvira.auroraboard.local.LEDWall
import com.galvira.auroraboard.local.WallMatchBits
import com.galvira.auroraboard.model.AscentDetails
import com.galvira.auroraboard.model.BidDetails
import com.galvira.auroraboard.model.CircuitDetails
import com.galvira.auroraboard.model.Exhibit
import com.galvira.auroraboard.model.ExhibitsFilter
import com.galvira.auroraboard.model.LogbookItem
import com.galvira.auroraboard.model.SignInDetails
import com.galvira.auroraboard.model.SignUpDetails
import com.galvira.auroraboard.model.WallDetails
import com.galvira.auroraboard.net.APIServer
import com.galvira.auroraboard.remote.DelistAscentCallbacks
import com.galvira.auroraboard.remote.DelistBidCallbacks
import com.galvira.auroraboard.remote.DelistCircuitCallbacks
import com.galvira.auroraboard.remote.ReadExhibitsCallbacks
import com.galvira.auroraboard.remote.ReadLogbookCallbacks
import com.galvira.auroraboard.remote.SaveAscentCallbacks
import com.galvira.auroraboard.remote.SaveBidCallbacks
import com.galvira.auroraboard.remote.SaveCircuitCallbacks
import com.galvira.auroraboard.remote.SaveCircuitClimbsCallbacks
import com.galvira.auroraboard.remote.SaveClimbCircuitsCallbacks
import com.galvira.auroraboard.remote.centralServerSignOut
import java.io.IOException
import java.util.Date
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** AllServices as the Application sets it up (a fresh database per test) against the shared stand-in. */
@RunWith(RobolectricTestRunner::class)
class AllServicesTest {
    /**
     * Seeded climb identifiers; after a sync, draft must read back as a draft climb.
     */
    private val warmUp = "a1f3c2e4b5d60718293a4b5c6d7e8f01"
    private val crimpLine = "b2e4d3f5c6e70829304b5c6d7e8f9012"
    private val draft = "d4a6f5b7e8a91a4b526d7e8f901a2b34"
    /**
     * JUnit builds a new test instance for each test, so this list starts empty every time.
     */
    private val outcomes = mutableListOf<String>()

    @Before
    fun startServer() = CentralServerStandIn.ensureRunning()

    private fun newName() = "u" + UUID.randomUUID().toString().replace("-", "").take(12)

    /**
     * The default argument gives a new account on each call; the returned session is also kept by
     * AllServices.
     */
    private fun signUp(name: String = newName()) = AllServices.signUp(SignUpDetails(name, "$name@example.com", "secret-pass"))

    /**
     * Returns false both when the sync reports failure and when its callback has not run by the
     * time syncNow returns.
     */
    private fun sync(): Boolean {
        var synced = false
        AllServices.syncNow { synced = it }
        return synced
    }

    @Test
    fun signUpKeepsTheSessionAndGivesTheIssuesTexts() {
        val name = newName()
        val session = signUp(name)
        // Sign-up leaves the new user's session stored.
        assertEquals(session.userId, AllServices.readSession()!!.userId)
        // Maps each validation issue's message key to its text through the string resources, as a
        // set so that order does not matter.
        fun texts(details: SignUpDetails) = assertThrows(ValidationException::class.java) { AllServices.signUp(details) }
            .validationIssues.map { AllServices.getStringResources()[it.message] }.toSet()
        // Refused before the server by the validator, and by the server; the session stays.
        assertEquals(setOf("Enter a username.", "The email address is not valid.", "The password is too short."),
            texts(SignUpDetails(" ", "no-at-sign", "123")))
        // A taken username passes local validation and is then refused by the server.
        assertEquals(setOf("That username is taken."), texts(SignUpDetails(name, "other@example.com", "secret-pass")))
        // Neither refusal replaced the session stored by the first sign-up.
        assertEquals(session.token, AllServices.readSession()!!.token)
    }

    @Test
    fun signInAndSignOutStoreAndDropTheSession() {
        val name = newName()
        signUp(name)
        AllServices.signOut()
        // Signing out drops the stored session.
        assertNull(AllServices.readSession())
        val session = AllServices.signIn(SignInDetails(name, "secret-pass"))
        // A wrong password throws, and the check below shows it leaves the earlier session in
        // place.
        assertThrows(IOException::class.java) { AllServices.signIn(SignInDetails(name, "wrong-pass")) }
        assertEquals(session.token, AllServices.readSession()!!.token)

        // Connects a board first so the test can show that signing out also disconnects it.
        ClimbsServices.bluetoothService.connect(LEDWall("Board", WallMatchBits(1, 1)))
        AllServices.signOut()
        assertNull(AllServices.readSession())
        assertFalse(ClimbsServices.bluetoothService.isConnected())
        // The server ended the session too.
        assertThrows(IOException::class.java) { centralServerSignOut(APIServer(CentralServerStandIn.HOST), session) }
    }

    @Test
    fun syncFillsTheCatalogueAndTheUsersRowsAndPushesBuiltWalls() {
        AllServices.signIn(SignInDetails("alex", "alex-pass"))
        assertTrue(sync())
        // After a sync, the catalogue rows from the server can be read locally.
        assertEquals("Stand-in Board", AllServices.readProduct(1)!!.name)
        // Sorted because the roles may come back in any order.
        assertEquals(listOf(12, 13, 14, 15), AllServices.readPlacementRoles(1).map { it.id }.sorted())
        // distinct() shows every placement of this climb is on frame 0.
        assertEquals(listOf(0), AllServices.readClimb(warmUp)!!.placements.map { it.frame }.distinct())
        assertEquals("alex", AllServices.readUser(2)!!.username)
        // The session user's permissions arrive with the sync as well.
        assertTrue(AllServices.canSessionUser("view_gyms"))
        assertTrue(AllServices.readListedWalls(2).any { it.name == "Home Board" })
        assertTrue(AllServices.readClimb(draft)!!.isDraft)

        // Passing null as the first argument builds new walls, each queued for the next sync.
        val buildWall = BuildWall()
        fun details(name: String) = WallDetails(2, name, 1, true, 40, 1, 1, 3, null, setOf(1, 2))
        // A blank name is refused by validation before anything is stored.
        assertThrows(ValidationException::class.java) { buildWall.execute(null, details(" ")) }
        buildWall.execute(null, details("Wall " + newName()))
        // Reuses the name of alex's existing "Home Board", which the server will reject.
        buildWall.execute(null, details("Home Board"))
        // Both walls built above await sync; the refused one was never stored.
        assertEquals(2, AllServices.readWallsForSync(2).size)
        // The next sync pushes both: one comes back synced, the other is rejected (name in use); neither is sent again.
        assertTrue(sync())
        // An empty queue after the sync means neither wall will be pushed again.
        assertEquals(listOf<String>(), AllServices.readWallsForSync(2).map { it.uuid })
        // Only the rejected wall carries a rejection code, here 2.
        assertEquals(listOf(2), AllServices.readListedWalls(2).mapNotNull { it.rejectionReasonCode })
    }

    @Test
    fun savedAscentsAndBidsReachTheLocalLogbookByTheServersEvents() {
        // A fresh account whose logbook starts empty, so the assertions below see only these two
        // items.
        val session = signUp()
        // Syncs before saving; the test also requires the fresh account to sync successfully.
        assertTrue(sync())
        val ascent = AscentDetails(UUID.randomUUID().toString().replace("-", ""), warmUp, 40, false, session.userId,
            1, 1, 3, 16, false, "flashed", Date())
        val bid = BidDetails(UUID.randomUUID().toString().replace("-", ""), session.userId, crimpLine, 40, false, 2,
            "close", Date())
        // The assertion after these saves expects their callbacks, and the local logbook updates,
        // to be complete by the time each call returns.
        AllServices.saveAscent(ascent, object : SaveAscentCallbacks {
            override fun onSaveAscentSuccess(details: AscentDetails) { outcomes.add("ascent saved") }
            override fun onSaveAscentFailure() { outcomes.add("ascent failed") }
        })
        AllServices.saveBid(bid, object : SaveBidCallbacks {
            override fun onSaveBidSuccess(details: BidDetails) { outcomes.add("bid saved") }
            override fun onSaveBidFailure() { outcomes.add("bid failed") }
        })
        // Read from the local logbook, which now holds both saved items.
        assertEquals(setOf(ascent.uuid, bid.uuid), logbook(session.userId).map { it.uuid }.toSet())

        AllServices.delistAscent(ascent.uuid, object : DelistAscentCallbacks {
            override fun onDelistAscentSuccess() { outcomes.add("ascent delisted") }
            override fun onDelistAscentFailure() { outcomes.add("ascent delist failed") }
        })
        AllServices.delistBid(bid.uuid, object : DelistBidCallbacks {
            override fun onDelistBidSuccess() { outcomes.add("bid delisted") }
            override fun onDelistBidFailure() { outcomes.add("bid delist failed") }
        })
        // Delisting removes both items from the local logbook.
        assertEquals(listOf<LogbookItem>(), logbook(session.userId))
        // A list, not a set: each callback ran exactly once and in call order.
        assertEquals(listOf("ascent saved", "bid saved", "ascent delisted", "bid delisted"), outcomes)
    }

    private fun logbook(userID: Int): List<LogbookItem> {
        var items: List<LogbookItem>? = null
        // Reads through AllServices with the application context rather than with the remote call
        // directly.
        AllServices.readLogbook(RuntimeEnvironment.getApplication(), userID, object : ReadLogbookCallbacks {
            override fun onReadLogbookSuccess(entries: List<LogbookItem>) { items = entries }
            override fun onReadLogbookFailure() {}
        })
        // The !! fails the test if the failure callback ran or if no callback ran before return.
        return items!!
    }

    @Test
    fun circuitsFollowTheServersEvents() {
        signUp()
        // A new random uuid makes this circuit the only one the fresh user has.
        val circuit = CircuitDetails(UUID.randomUUID().toString().replace("-", ""), "Mine", "", "808080", true)
        AllServices.saveCircuit(circuit, object : SaveCircuitCallbacks {
            override fun onSaveCircuitSuccess(details: CircuitDetails) { outcomes.add("saved") }
            override fun onSaveCircuitFailure() { outcomes.add("save failed") }
        })
        // Puts both seeded climbs into the circuit.
        AllServices.saveCircuitClimbs(circuit.uuid, listOf(warmUp, crimpLine), object : SaveCircuitClimbsCallbacks {
            override fun onSaveCircuitClimbsSuccess() { outcomes.add("climbs saved") }
            override fun onSaveCircuitClimbsFailure() { outcomes.add("climbs failed") }
        })
        // An empty set takes warmUp out of every circuit, leaving crimpLine as the circuit's only
        // climb.
        AllServices.saveClimbCircuits(warmUp, setOf(), object : SaveClimbCircuitsCallbacks {
            override fun onSaveClimbCircuitsSuccess() { outcomes.add("circuits saved") }
            override fun onSaveClimbCircuitsFailure() { outcomes.add("circuits failed") }
        })
        assertEquals(listOf("Mine"), AllServices.readCircuitDetails().map { it.name })
        // Read per climb: crimpLine is still in the circuit, while warmUp, below, is in none.
        assertEquals(listOf(circuit.uuid), AllServices.readCircuitDetails(crimpLine).map { it.uuid })
        assertEquals(listOf<String>(), AllServices.readCircuitDetails(warmUp).map { it.uuid })

        AllServices.delistCircuit(circuit.uuid, object : DelistCircuitCallbacks {
            override fun onDelistCircuitSuccess() { outcomes.add("delisted") }
            override fun onDelistCircuitFailure() { outcomes.add("delist failed") }
        })
        // After delisting, no circuit remains for this user.
        assertEquals(listOf<String>(), AllServices.readCircuitDetails().map { it.uuid })
        assertEquals(listOf("saved", "climbs saved", "circuits saved", "delisted"), outcomes)
    }

    @Test
    fun aShownClimbIsLoggedAsAnExhibitOfItsBoard() {
        signUp()
        // A unique serial number means only this test's exhibit can match the filter.
        val serialNumber = "SN-" + newName()
        AllServices.saveExhibit(warmUp, serialNumber)
        // The logger posts off the calling thread.
        var found = listOf<String>()
        // Polls every 100 ms for at most 10 seconds; if nothing is found, found stays empty and
        // the assertion below fails.
        val deadline = System.currentTimeMillis() + 10_000
        while (found.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
            AllServices.readExhibits(ExhibitsFilter(serialNumber), object : ReadExhibitsCallbacks {
                override fun onReadExhibitsSuccess(exhibits: List<Exhibit>, parameters: ExhibitsFilter) {
                    found = exhibits.map { it.climbUUID }
                }
                override fun onReadExhibitsFailure(parameters: ExhibitsFilter) {}
            })
        }
        // Exactly one exhibit, for warmUp, was logged under the serial number.
        assertEquals(listOf(warmUp), found)
    }

    @Test
    fun aMatchingBoardLightsTheClimbsLEDsAndItsDisconnectIsObserved() {
        // Syncs so the climb's placements and their role colours are in the local database.
        assertTrue(sync())
        val bluetoothService = ClimbsServices.bluetoothService
        val bits = WallMatchBits(1, 1)
        val placements = AllServices.readClimbPlacementMinimalData(warmUp, 1, false, 0)
        val other = LEDWall("Other board", WallMatchBits(1, 2))
        // Connected to a board whose match bits differ from those passed to display.
        bluetoothService.connect(other)
        bluetoothService.display(climbPlacementMinimalData = placements, wallMatchBits = bits, climbUUID = warmUp)
        assertEquals(ConnectionKind.CONNECTED_DOES_NOT_MATCH, bluetoothService.getConnectionKind(bits))
        // A board that does not match gets no LEDs lit.
        assertEquals(mapOf<Int, String>(), other.litLEDs)

        val board = LEDWall("Stand-in board", bits)
        bluetoothService.connect(board)
        bluetoothService.display(climbPlacementMinimalData = placements, wallMatchBits = bits, climbUUID = warmUp)
        // Connecting the matching board replaces the previous connection.
        assertEquals(ConnectionKind.CONNECTED_DOES_MATCH, bluetoothService.getConnectionKind(bits))
        // LED positions of the holes, in the LED colours of the placements' roles.
        assertEquals(mapOf(5 to "00FF00", 6 to "00FF00", 9 to "00FFFF", 10 to "00FFFF", 17 to "FF00FF", 1 to "FFA500"),
            board.litLEDs)
        // The board also keeps which climb it is showing.
        assertEquals(warmUp, board.climbUUID)

        val dropped = mutableListOf<LEDWall>()
        bluetoothService.addObserver(object : BluetoothServiceObserver {
            override fun onDidDisconnectFromWall(ledWall: LEDWall) { dropped.add(ledWall) }
        })
        bluetoothService.disconnect()
        // The second disconnect, with nothing connected, must not produce a second notice.
        bluetoothService.disconnect()
        // Disconnect notices are posted to the main looper, so it is idled before the check.
        shadowOf(Looper.getMainLooper()).idle()
        // Exactly one notice, naming the board that was connected.
        assertEquals(listOf(board), dropped)
        assertEquals(ConnectionKind.NOT_CONNECTED, bluetoothService.getConnectionKind(bits))
    }
}

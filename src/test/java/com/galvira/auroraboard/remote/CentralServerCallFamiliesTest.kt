/*
 * Tests the remote calls against the local server run by CentralServerStandIn, over sign-up and
 * sessions, ascents, circuits, climbs, tags, reports, follows and news. Some calls return a value
 * or throw IOException or ValidationException. Others take a host, a token, a server-event handler
 * and callbacks, and the test records handler input in events and callback labels in outcomes,
 * then compares them in call order. The server outlives each test, so tests make fresh UUIDs and
 * usernames. The reads wrapped in helpers return what their callback set, which needs the callback
 * to run before the call returns.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.CentralServerStandIn
import com.galvira.auroraboard.failure.ValidationException
import com.galvira.auroraboard.model.AscentDetails
import com.galvira.auroraboard.model.BetaLinkReport
import com.galvira.auroraboard.model.Circuit
import com.galvira.auroraboard.model.CircuitDetails
import com.galvira.auroraboard.model.ClimbDetails
import com.galvira.auroraboard.model.ClimbPlacement
import com.galvira.auroraboard.model.ClimbReport
import com.galvira.auroraboard.model.Follow
import com.galvira.auroraboard.model.SignInDetails
import com.galvira.auroraboard.model.SignUpDetails
import com.galvira.auroraboard.model.Tag
import com.galvira.auroraboard.net.APIServer
import java.io.IOException
import java.util.Date
import java.util.UUID
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The remote calls against the stand-in; the server is shared, so nothing assumes it empty. */
@RunWith(RobolectricTestRunner::class)
class CentralServerCallFamiliesTest {
    /**
     * The same host serves the calls that take it directly, the URLs built below and the APIServer
     * wrapper.
     */
    private val host = CentralServerStandIn.HOST
    private val apiServer = APIServer(host)
    /**
     * These 32-character hex strings are used as climb uuids that the server must already know.
     * The circuit test expects them back in the order they were added.
     */
    private val warmUp = "a1f3c2e4b5d60718293a4b5c6d7e8f01"
    private val crimpLine = "b2e4d3f5c6e70829304b5c6d7e8f9012"
    private val enduranceLoop = "c3f5e4a6d7f8093a415c6d7e8f901a23"

    /** What the handler got (one list of events per call) and which callbacks ran. */
    private val events = mutableListOf<JSONArray>()
    /**
     * JUnit makes a new test instance per method, so both lists start empty in each test. The
     * tests compare outcomes as a whole, so callback order is what is checked.
     */
    private val outcomes = mutableListOf<String>()

    @Before
    fun startServer() = CentralServerStandIn.ensureRunning()

    /**
     * Dashes are dropped, giving 32 hex characters, the uuid length asserted for a saved climb.
     */
    private fun newUUID() = UUID.randomUUID().toString().replace("-", "")

    /**
     * Gives a session token string for user alex, used as the token argument below.
     */
    private fun alex() = CentralServerStandIn.signIn("alex", "alex-pass")

    @Test
    fun signUpSignInAndSignOutKeepASessionOnlyWhileTheServerAgrees() {
        // "u" plus 12 hex characters gives a username no earlier run has taken on the shared
        // server.
        val username = "u" + newUUID().take(12)
        val session = centralServerSignUp(apiServer, SignUpDetails(username, "$username@example.com", "secret-pass"))
        val again = centralServerSignIn(apiServer, SignInDetails(username, "secret-pass"))
        assertEquals(session.userId, again.userId)

        // Reusing the username with a bad email and a short password gives three issues in one
        // exception. They are compared as a set, so their order does not matter.
        val refused = assertThrows(ValidationException::class.java) {
            centralServerSignUp(apiServer, SignUpDetails(username, "no-at-sign", "123"))
        }
        assertEquals(setOf("username_taken", "email_address_invalid", "password_too_short"),
            refused.validationIssues.map { it.message }.toSet())
        // A wrong password throws a plain IOException, not a validation error.
        assertThrows(IOException::class.java) { centralServerSignIn(apiServer, SignInDetails(username, "wrong-pass")) }

        centralServerSignOut(apiServer, session)
        // The ended session is refused now, so a second sign-out throws and the caller keeps its session.
        assertThrows(IOException::class.java) { centralServerSignOut(apiServer, session) }
        // Ends the second session too, so the run leaves no session open.
        centralServerSignOut(apiServer, again)
    }

    @Test
    fun saveAndDelistAscentHandTheirEventsOnOrFail() {
        val alex = alex()
        // tooGood differs in the eighth argument (7 instead of 3) and an empty comment, and the
        // server refuses it.
        val details = AscentDetails(newUUID(), warmUp, 40, false, 2, 1, 1, 3, 16, false, "flashed", Date())
        centralServerSaveAscent(host, alex, details, saveAscentHandler, saveAscentCallbacks)
        val tooGood = AscentDetails(newUUID(), warmUp, 40, false, 2, 1, 1, 7, 16, false, "", Date())
        centralServerSaveAscent(host, alex, tooGood, saveAscentHandler, saveAscentCallbacks)
        // The first delist succeeds. The repeat fails because the ascent is already delisted, and
        // the bad token fails as well.
        centralServerDelistAscent(host, alex, details.uuid, delistAscentHandler, delistAscentCallbacks)
        centralServerDelistAscent(host, alex, details.uuid, delistAscentHandler, delistAscentCallbacks)
        centralServerDelistAscent(host, "not-a-token", details.uuid, delistAscentHandler, delistAscentCallbacks)

        assertEquals(listOf("saved ${details.uuid}", "save failed", "delisted", "delist failed", "delist failed"), outcomes)
        val saved = events[0].getJSONObject(0)
        assertEquals("ascent_saved", saved.getString("_type"))
        assertEquals(details.uuid, saved.getJSONObject("ascent").getString("uuid"))
        assertEquals(details.uuid, events[1].getJSONObject(0).getString("ascent_uuid"))
        // Only the two successful calls reached the handler, so failures hand on no events.
        assertEquals(2, events.size)
    }

    @Test
    fun circuitCallsSaveFillReadAndDelistTheSessionUsersCircuit() {
        val alex = alex()
        // The lowercase hex color is sent as given and reads back as "00FF00".
        val details = CircuitDetails(newUUID(), "Loop", "Right side", "00ff00", false)
        val url = "https://$host/v1/circuits/${details.uuid}"
        centralServerSaveCircuit(host, alex, details, saveCircuitHandler, saveCircuitCallbacks)
        // A color of "green" makes the save fail, as does the unknown token after it.
        centralServerSaveCircuit(host, alex, CircuitDetails(newUUID(), "Bad", "", "green", true), saveCircuitHandler,
            saveCircuitCallbacks)
        centralServerSaveCircuit(host, "not-a-token", details, saveCircuitHandler, saveCircuitCallbacks)
        // Adds two climbs to the circuit, while the later climb-side call adds enduranceLoop. The
        // read then lists crimpLine, warmUp, enduranceLoop in that order.
        centralServerSaveCircuitClimbs(host, alex, details.uuid, listOf(crimpLine, warmUp), circuitClimbsHandler,
            circuitClimbsCallbacks)
        centralServerSaveCircuitClimbs(host, alex, details.uuid, listOf("no-such-climb"), circuitClimbsHandler,
            circuitClimbsCallbacks)
        centralServerSaveClimbCircuits(host, alex, enduranceLoop, setOf(details.uuid), climbCircuitsHandler,
            climbCircuitsCallbacks)
        centralServerSaveClimbCircuits(host, alex, enduranceLoop, setOf("not-alexs-circuit"), climbCircuitsHandler,
            climbCircuitsCallbacks)
        assertEquals(listOf("saved ${details.uuid}", "save failed", "save failed", "climbs saved", "climbs failed",
            "circuits saved", "circuits failed"), outcomes)
        // Three events came from the three successes: save circuit, circuit climbs and climb
        // circuits.
        assertEquals(3, events.size)
        val circuitSaved = events[0].getJSONObject(0).getJSONObject("circuit")
        assertFalse(circuitSaved.getBoolean("is_public"))

        val circuit = readCircuit(url, alex)!!
        assertEquals(listOf(crimpLine, warmUp, enduranceLoop), circuit.climbUUIDs)
        // 2 is alex's user id on this server.
        assertEquals(2, circuit.userId)
        assertEquals("00FF00", circuit.color)
        // Another user's private circuit is not found.
        assertNull(readCircuit(url, CentralServerStandIn.signIn("summit_gym", "summit-pass")))

        // Only outcomes is cleared, so events.last() below is the delist's event.
        outcomes.clear()
        centralServerDelistCircuit(host, alex, details.uuid, delistCircuitHandler, delistCircuitCallbacks)
        centralServerDelistCircuit(host, alex, details.uuid, delistCircuitHandler, delistCircuitCallbacks)
        assertEquals(listOf("delisted", "delist failed"), outcomes)
        assertEquals(details.uuid, events.last().getJSONObject(0).getString("circuit_uuid"))
        // After the delist even the owner reads nothing back.
        assertNull(readCircuit(url, alex))
    }

    @Test
    fun climbCallsSaveTagReportInfoAndDelistOrSayTheyFailed() {
        val alex = alex()
        // Three holds, placement ids 101, 111 and 112 with roles 12 to 14, all in frame 0.
        val placements = listOf(ClimbPlacement(101, 12, 0), ClimbPlacement(111, 13, 0), ClimbPlacement(112, 14, 0))
        // A null uuid lets the server assign one, checked as 32 characters below. The server also
        // gives back hsm 7 for these holds.
        val details = ClimbDetails(null, 1, "Test " + newUUID().take(8), "Three holds", 0, 0, 0, 0, 0, 1, 0, placements, false)
        val climb = centralServerSaveClimb(apiServer, alex, details)!!
        assertEquals(32, climb.uuid.length)
        assertEquals("alex", climb.setterUsername)
        assertEquals(7, climb.hsm)
        // Placements are compared as sets of id, role and frame, so their order and other fields
        // are not checked.
        assertEquals(placements.map { Triple(it.placementId, it.roleId, it.frame) }.toSet(),
            climb.placements.map { Triple(it.placementId, it.roleId, it.frame) }.toSet())
        // A climb with no holds and a save under a bad token both give null instead of throwing.
        assertNull(centralServerSaveClimb(apiServer, alex,
            ClimbDetails(null, 1, "No holds", "", 0, 0, 0, 0, 0, 1, 0, listOf(), false)))
        assertNull(centralServerSaveClimb(apiServer, "not-a-token", details))

        // Only the second argument differs, 2 against 3. 2 is alex's id, and the call with 3 is
        // refused.
        assertTrue(centralServerSaveTag(apiServer, alex, Tag(climb.uuid, 2, "~flag", true)))
        assertFalse(centralServerSaveTag(apiServer, alex, Tag(climb.uuid, 3, "~flag", true)))

        centralServerReportClimb(apiServer, alex, ClimbReport(2, climb.uuid, "loose hold"))
        assertThrows(IOException::class.java) {
            centralServerReportClimb(apiServer, alex, ClimbReport(2, "no-such-climb", "?"))
        }
        val link = "https://www.instagram.com/p/SeedBeta01/"
        centralServerReportBetaLink(apiServer, alex, BetaLinkReport(2, link, "wrong climb"))
        assertThrows(IOException::class.java) {
            centralServerReportBetaLink(apiServer, "not-a-token", BetaLinkReport(2, link, "wrong climb"))
        }

        // A fresh climb with one ascent at angle 50 and difficulty 21 gives exactly one bar, 21
        // with count 1.
        centralServerSaveAscent(host, alex, AscentDetails(newUUID(), climb.uuid, 50, false, 2, 1, 1, 2, 21, false, "", Date()),
            saveAscentHandler, saveAscentCallbacks)
        val bars = remoteReadClimbInfo("https://$host/v1/climbs/${climb.uuid}/info?angle=50", alex).difficultyBars
        assertEquals(listOf(21 to 1), bars.map { it.difficulty to it.count })
        assertThrows(IOException::class.java) { remoteReadClimbInfo("https://$host/v1/climbs/no-such-climb/info?angle=50", alex) }

        // A bad token gives false, the first real delist true, and the repeat false.
        assertFalse(centralServerDelistClimb(apiServer, "not-a-token", climb.uuid))
        assertTrue(centralServerDelistClimb(apiServer, alex, climb.uuid))
        assertFalse(centralServerDelistClimb(apiServer, alex, climb.uuid))
    }

    @Test
    fun saveFollowGivesTheStateTheServerSaved() {
        val gym = CentralServerStandIn.signIn("summit_gym", "summit-pass")
        // sam is private: asking to follow gives a pending follow.
        assertEquals(Follow.State.PENDING, saveFollow(gym, 3, 1, Follow.State.ACCEPTED)!!.state)
        // Here followee 2 (alex) and follower 1 (the gym) give a follow saved as ACCEPTED, then
        // changed to UNFOLLOWED.
        val follow = saveFollow(gym, 2, 1, Follow.State.ACCEPTED)!!
        assertEquals(listOf(2, 1, Follow.State.ACCEPTED), listOf(follow.followeeId, follow.followerId, follow.state))
        assertEquals(Follow.State.UNFOLLOWED, saveFollow(gym, 2, 1, Follow.State.UNFOLLOWED)!!.state)

        // Following oneself, changing another user's follow as alex, and using a bad token each
        // give no follow.
        assertNull(saveFollow(gym, 1, 1, Follow.State.ACCEPTED))
        assertNull(saveFollow(alex(), 3, 1, Follow.State.UNFOLLOWED))
        assertNull(saveFollow("not-a-token", 2, 1, Follow.State.ACCEPTED))
    }

    @Test
    fun readNewsGivesTheServedTextOrNull() {
        assertTrue(remoteReadNews("https://$host/v1/news")!!.text.contains("Welcome"))
        // A path without news gives null instead of throwing.
        assertNull(remoteReadNews("https://$host/v1/no-news-here"))
    }

    /**
     * Failure leaves result null. A value comes back only if remoteReadCircuit runs its callback
     * before returning.
     */
    private fun readCircuit(url: String, token: String): Circuit? {
        var result: Circuit? = null
        remoteReadCircuit(url, token, object : ReadCircuitCallbacks {
            override fun onReadCircuitSuccess(circuit: Circuit) { result = circuit }
            override fun onReadCircuitFailure() {}
        })
        return result
    }

    /**
     * Works like readCircuit: the callback fills result, failure leaves null, and it needs a
     * callback that runs before the call returns.
     */
    private fun saveFollow(token: String, followeeID: Int, followerID: Int, state: Follow.State): Follow? {
        var result: Follow? = null
        centralServerSaveFollow(host, token, followeeID, followerID, state, object : SaveFollowCallbacks {
            override fun onSaveFollowSuccess(follow: Follow) { result = follow }
            override fun onSaveFollowFailure() {}
        })
        return result
    }

    /**
     * Every handler appends to the outer events through this@, since the parameter named events
     * hides the field.
     */
    private val saveAscentHandler = object : HandleSaveAscentServerEvents {
        override fun handleSaveAscentServerEvents(events: JSONArray) { this@CentralServerCallFamiliesTest.events.add(events) }
    }
    private val saveAscentCallbacks = object : SaveAscentCallbacks {
        override fun onSaveAscentSuccess(details: AscentDetails) { outcomes.add("saved ${details.uuid}") }
        override fun onSaveAscentFailure() { outcomes.add("save failed") }
    }
    private val delistAscentHandler = object : HandleDelistAscentServerEvents {
        override fun handleDelistAscentServerEvents(events: JSONArray) { this@CentralServerCallFamiliesTest.events.add(events) }
    }
    private val delistAscentCallbacks = object : DelistAscentCallbacks {
        override fun onDelistAscentSuccess() { outcomes.add("delisted") }
        override fun onDelistAscentFailure() { outcomes.add("delist failed") }
    }
    private val saveCircuitHandler = object : HandleSaveCircuitServerEvents {
        override fun handleSaveCircuitServerEvents(events: JSONArray) { this@CentralServerCallFamiliesTest.events.add(events) }
    }
    private val saveCircuitCallbacks = object : SaveCircuitCallbacks {
        override fun onSaveCircuitSuccess(details: CircuitDetails) { outcomes.add("saved ${details.uuid}") }
        override fun onSaveCircuitFailure() { outcomes.add("save failed") }
    }
    private val circuitClimbsHandler = object : HandleSaveCircuitClimbsServerEvents {
        override fun handleSaveCircuitClimbsServerEvents(events: JSONArray) { this@CentralServerCallFamiliesTest.events.add(events) }
    }
    private val circuitClimbsCallbacks = object : SaveCircuitClimbsCallbacks {
        override fun onSaveCircuitClimbsSuccess() { outcomes.add("climbs saved") }
        override fun onSaveCircuitClimbsFailure() { outcomes.add("climbs failed") }
    }
    private val climbCircuitsHandler = object : HandleSaveClimbCircuitsServerEvents {
        override fun handleSaveClimbCircuitsServerEvents(events: JSONArray) { this@CentralServerCallFamiliesTest.events.add(events) }
    }
    private val climbCircuitsCallbacks = object : SaveClimbCircuitsCallbacks {
        override fun onSaveClimbCircuitsSuccess() { outcomes.add("circuits saved") }
        override fun onSaveClimbCircuitsFailure() { outcomes.add("circuits failed") }
    }
    private val delistCircuitHandler = object : HandleDelistCircuitServerEvents {
        override fun handleDelistCircuitServerEvents(events: JSONArray) { this@CentralServerCallFamiliesTest.events.add(events) }
    }
    private val delistCircuitCallbacks = object : DelistCircuitCallbacks {
        override fun onDelistCircuitSuccess() { outcomes.add("delisted") }
        override fun onDelistCircuitFailure() { outcomes.add("delist failed") }
    }
}

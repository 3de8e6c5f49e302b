package com.galvira.auroraboard.remote

import com.galvira.auroraboard.CentralServerStandIn
import com.galvira.auroraboard.model.Ascent
import com.galvira.auroraboard.model.Bid
import com.galvira.auroraboard.model.BidDetails
import com.galvira.auroraboard.model.Exhibit
import com.galvira.auroraboard.model.ExhibitsFilter
import com.galvira.auroraboard.model.GymPin
import com.galvira.auroraboard.model.LogbookItem
import com.galvira.auroraboard.model.Pin
import java.util.Date
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The given central-server calls against the stand-in and its seed (catalogue.json). */
@RunWith(RobolectricTestRunner::class)
class CentralServerCallsTest {
    private val host = CentralServerStandIn.HOST
    /**
     * A seeded identifier that the bid test passes as the third field of its BidDetails.
     */
    private val enduranceLoop = "c3f5e4a6d7f8093a415c6d7e8f901a23"

    @Before
    fun startServer() = CentralServerStandIn.ensureRunning()

    @Test
    fun readPinsGivesTheSeededGym() {
        // Stays empty if the failure callback runs, and the single() below then fails the test.
        val got = mutableListOf<Pin>()
        centralServerReadPins(host, listOf("gym"), object : ReadPinsCallbacks {
            override fun onReadPinsSuccess(pins: List<Pin>) { got.addAll(pins) }
            override fun onReadPinsFailure() {}
        })
        // filterIsInstance drops any pins that are not gyms, and single throws unless exactly one
        // gym has id 1.
        val gym = got.filterIsInstance<GymPin>().single { it.id == 1 }
        assertEquals("Summit Gym", gym.title)
        // Coordinates are compared as doubles with a tolerance of 1e-9, not for exact equality.
        assertEquals(40.015, gym.latitude, 1e-9)
        assertEquals(-105.2705, gym.longitude, 1e-9)
    }

    @Test
    fun readLogbookShowsAFollowedPrivateUserAndRefusesOthers() {
        // signIn gives the token string that the logbook and save calls take as their credential.
        val alex = CentralServerStandIn.signIn("alex", "alex-pass")
        // Reads the logbook of user 3 with alex's token; alex follows that private user, so the
        // read succeeds.
        val items = readLogbook(alex, 3, setOf("ascent", "bid"))!!
        val seeded = listOf("2c3d4e5f60718293a4b5c6d7e8f90a1b", "3d4e5f60718293a4b5c6d7e8f90a1b2c",
            "1b2c3d4e5f60718293a4b5c6d7e8f90a")
        // Filtering down to the seeded uuids checks that all three appear, and in this order,
        // while ignoring items added by other tests.
        assertEquals(seeded, items.map { it.uuid }.filter { it in seeded })
        // The logbook must arrive newest first: sorting climbedAt descending must leave the order
        // unchanged.
        assertEquals(items.map { it.climbedAt }.sortedDescending(), items.map { it.climbedAt })
        // The types set admits both kinds, so the seeded items come back as an Ascent and a Bid.
        assertTrue(items.first { it.uuid == seeded[0] } is Ascent && items.first { it.uuid == seeded[1] } is Bid)
        // With only "ascent" in the types set, no Bid may come back.
        assertTrue(readLogbook(alex, 3, setOf("ascent"))!!.none { it is Bid })

        // sam is private and summit_gym's follow is only pending; a bad token is refused too.
        assertNull(readLogbook(CentralServerStandIn.signIn("summit_gym", "summit-pass"), 3, setOf("ascent")))
        // An unknown token also ends in the failure callback, which the helper turns into null.
        assertNull(readLogbook("not-a-token", 2, setOf("ascent")))
    }

    @Test
    fun saveBidHandsTheSavedEventOnAndRefusesABadToken() {
        val alex = CentralServerStandIn.signIn("alex", "alex-pass")
        // The uuid is a random UUID with its dashes removed, so each run saves a new bid.
        val details = BidDetails(UUID.randomUUID().toString().replace("-", ""), 2, enduranceLoop, 30, true, 2,
            "close", Date())
        val received = mutableListOf<JSONObject>()
        // The handler receives the server's events array and flattens each of its objects into
        // received.
        val handler = object : HandleSaveBidServerEvents {
            override fun handleSaveBidServerEvents(events: JSONArray) {
                for (i in 0 until events.length()) received.add(events.getJSONObject(i))
            }
        }
        var saved: BidDetails? = null
        var failures = 0
        val callbacks = object : SaveBidCallbacks {
            override fun onSaveBidSuccess(details: BidDetails) { saved = details }
            override fun onSaveBidFailure() { failures++ }
        }

        // The assertions that follow assume the success callback and the event handler ran before
        // this call returned.
        centralServerSaveBid(host, alex, details, handler, callbacks)
        // assertSame shows the success callback receives the same BidDetails instance that was
        // passed in, not a parsed copy.
        assertSame(details, saved)
        // single() requires exactly one server event for one saved bid.
        val event = received.single()
        assertEquals("bid_saved", event.getString("_type"))
        val bid = event.getJSONObject("bid")
        assertEquals(details.uuid, bid.getString("uuid"))
        // created_at is filled in by the server, since the BidDetails sent only a Date.
        assertTrue(bid.getBoolean("is_listed") && bid.getString("created_at").isNotEmpty())
        val gym = CentralServerStandIn.signIn("summit_gym", "summit-pass")
        // Another user (the gym) sees the new bid in user 2's logbook, which shows the save
        // reached the server's data.
        assertTrue(readLogbook(gym, 2, setOf("ascent", "bid"))!!.any { it.uuid == details.uuid && it is Bid })

        // Reuses the same handler and callbacks, so the counts below include the first, successful
        // call.
        centralServerSaveBid(host, "not-a-token", details, handler, callbacks)
        assertEquals(1, failures)
        // Still one: a refused save hands no events to the handler.
        assertEquals(1, received.size)
    }

    @Test
    fun readExhibitsPagesNewestFirstAndRefusesABadToken() {
        val gym = CentralServerStandIn.signIn("summit_gym", "summit-pass")
        // A null second field in the filter asks for the newest exhibits of the serial number.
        val first = readExhibits(gym, ExhibitsFilter("AB-0002", null, null))!!
        // At least three are needed so that first[2] exists for the paging check below.
        assertTrue(first.size >= 3 && first.all { it.serialNumber == "AB-0002" })
        assertEquals(first.map { it.createdAt }.sortedDescending(), first.map { it.createdAt })
        // Passing first[1].createdAt as the cursor asks for the page that follows it. With times
        // t0 > t1 > t2, the older page starts at t2.
        val older = readExhibits(gym, ExhibitsFilter("AB-0002", first[1].createdAt, null))!!
        assertEquals(first[2].createdAt, older.first().createdAt)
        // The cursor is exclusive: every exhibit on the older page is strictly older than
        // first[1].
        assertTrue(older.all { it.createdAt < first[1].createdAt })

        assertNull(readExhibits("not-a-token", ExhibitsFilter("AB-0002", null, null)))
    }

    /** The logbook read, or null when the failure callback ran. */
    private fun readLogbook(token: String, userID: Int, types: Set<String>): List<LogbookItem>? {
        // Stays null unless the success callback assigns it, so a failure and a callback that
        // never ran look the same.
        var result: List<LogbookItem>? = null
        centralServerReadLogbook(host, token, userID, types, object : ReadLogbookCallbacks {
            override fun onReadLogbookSuccess(entries: List<LogbookItem>) { result = entries }
            override fun onReadLogbookFailure() {}
        })
        return result
    }

    /** The exhibits read, or null when the failure callback ran with the same filter. */
    private fun readExhibits(token: String, filter: ExhibitsFilter): List<Exhibit>? {
        var result: List<Exhibit>? = null
        centralServerReadExhibits(host, token, filter, object : ReadExhibitsCallbacks {
            override fun onReadExhibitsSuccess(exhibits: List<Exhibit>, parameters: ExhibitsFilter) {
                // The call must hand back the very filter instance it was given, which lets a
                // caller tell which request an answer belongs to.
                assertSame(filter, parameters)
                result = exhibits
            }
            // The failure path must also return the same filter instance.
            override fun onReadExhibitsFailure(parameters: ExhibitsFilter) { assertSame(filter, parameters) }
        })
        return result
    }
}

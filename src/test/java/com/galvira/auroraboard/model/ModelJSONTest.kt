/*
 * Tests the JSON readers and writers of the model types. Readers skip entries with missing or
 * unknown fields instead of failing, fill defaults for absent optional keys, and map server
 * messages onto enums. Writers are checked by reading their own output back. Most reads return
 * null for an unusable object, and list reads keep the input order of what they keep.
 */
package com.galvira.auroraboard.model

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelJSONTest {

    @Test
    fun logbookItemsKeepOrderAndSkipBadEntries() {
        // Five entries are given: a full ascent, an ascent without "comment", a bid without a
        // comment, an unknown _type, and an entry with no _type.
        val data = JSONArray("""[
            {"_type": "ascent", "uuid": "a1", "climb_uuid": "c1", "angle": 40, "is_mirror": false, "user_id": 7,
             "attempt_id": 1, "quality": 3, "difficulty": 16, "is_benchmark": false, "comment": "nice",
             "climbed_at": "2026-01-02 10:00:00"},
            {"_type": "ascent", "uuid": "a2", "climb_uuid": "c1", "angle": 40, "is_mirror": false, "user_id": 7,
             "attempt_id": 1, "quality": 3, "difficulty": 16, "is_benchmark": false, "climbed_at": "2026-01-02 10:00:00"},
            {"_type": "bid", "uuid": "b1", "user_id": 7, "climb_uuid": "c2", "angle": 25, "is_mirror": true,
             "climbed_at": "2026-01-03 11:00:00"},
            {"_type": "other", "uuid": "x"},
            {"uuid": "y"}
        ]""")

        val items = logbookItemsFromJSONData(data)

        // Only a1 and b1 survive. The ascent lacking "comment" is dropped, as are the unknown and
        // untyped entries, while order is kept.
        assertEquals(listOf("a1", "b1"), items.map { it.uuid })
        val ascent = items[0] as Ascent
        assertEquals(1, ascent.bidCount)
        // climbedOn keeps only the date part of climbed_at: "2026-01-02 10:00:00" gives
        // "2026-01-02".
        assertEquals("2026-01-02", ascent.climbedOn)
        val bid = items[1] as Bid
        // Unlike the ascent, a bid without a comment is kept and reads as an empty string.
        assertEquals("", bid.comment)
        assertTrue(bid.isMirror)
    }

    @Test
    fun gymPinsSkipIncompleteEntriesAndReadBackTheirOwnData() {
        // Pin 2 has no longitude and is dropped. Pin 1's null name makes its title fall back to
        // the username "ann", while pin 3 uses its name "Cave".
        val pins = gymPinsFromJSONData(JSONArray("""[
            {"id": 1, "username": "ann", "name": null, "latitude": 51.5, "longitude": -0.1},
            {"id": 2, "username": "bob", "latitude": 48.8},
            {"id": 3, "username": "cy", "name": "Cave", "latitude": 1.0, "longitude": 2.0}
        ]"""))

        assertEquals(listOf(1, 3), pins.map { it.id })
        assertEquals(listOf("ann", "Cave"), pins.map { it.title })
        // A gym pin's own data reads back as a GymPin. A plain Pin's data gives null, so this
        // reader accepts only gym pins.
        val back = pinFromJSONData(pins[1].toData()) as GymPin
        assertEquals("Cave", back.name)
        assertEquals(2.0, back.longitude, 0.0)
        assertNull(pinFromJSONData(Pin(1.0, 2.0).toData()))
    }

    @Test
    fun gymAndItsValidationErrorsFromJSON() {
        // Without user_id there is no gym. location joins city and country with ", ", and a JSON
        // null latitude stays null.
        assertNull(gymFromJSONData(JSONObject("""{"city": "Leeds"}""")))
        val gym = gymFromJSONData(JSONObject("""{"user_id": 7, "city": "Leeds", "country": "UK", "latitude": null}"""))!!
        assertEquals("Leeds, UK", gym.location)
        assertNull(gym.latitude)

        // The gym_ prefixed keys fill the fields and the message "odd" maps to UNKNOWN. The bare
        // "city" key adds nothing, since city holds just the two gym_city messages. An absent key
        // gives an empty list.
        val errors = gymValidationErrorsFromJSONData(JSONObject(
            """{"gym_city": ["too long", "required"], "gym_latitude": ["out of range", "odd"], "city": ["invalid"]}"""))
        assertEquals(listOf(ServerValidationError.TOO_LONG, ServerValidationError.REQUIRED), errors.city)
        assertEquals(listOf(ServerValidationError.OUT_OF_RANGE, ServerValidationError.UNKNOWN), errors.latitude)
        assertTrue(errors.address1.isEmpty())
    }

    @Test
    fun filtersAndSessionReadBackWhatTheyWrite() {
        // The second positional argument of ExhibitsFilter is the same before value, so equalTo
        // matches. An empty object gives null.
        val exhibits = exhibitsFilterFromJSON(ExhibitsFilter("SN1", before = "2026-01-02").toData())!!
        assertTrue(exhibits.equalTo(ExhibitsFilter("SN1", "2026-01-02")))
        assertNull(exhibitsFilterFromJSON(JSONObject()))

        // Each newChanging call returns a changed filter. The round trip goes through toString so
        // the data must survive as text, and untouched fields come back at their defaults:
        // includeRoutes true, maxDifficulty null, defaultSort.
        val filter = ClimbFilter().newChangingSetterName("ann").newChangingIncludeBoulders(false)
            .newChangingMinDifficulty(12).newChangingAnyOfCircuitUUIDs(listOf("c1", "c2"))
        val back = climbFilterFromJSON(JSONObject(filter.toData().toString()))
        assertEquals("ann", back.setterName)
        assertFalse(back.includeBoulders)
        assertTrue(back.includeRoutes)
        assertEquals(12, back.minDifficulty)
        assertNull(back.maxDifficulty)
        assertEquals(listOf("c1", "c2"), back.anyOfCircuitUUIDs)
        assertEquals(defaultSort, back.sort)
        // The changed filter counts as advanced, and newWithAdvancedDefaults resets it so it no
        // longer does.
        assertTrue(back.isActiveAdvanced())
        assertFalse(back.newWithAdvancedDefaults().isActiveAdvanced())

        val notifications = notificationsFilterFromJSON(NotificationsFilter(before = "b").toData())
        assertEquals("b", notifications.before)
        assertNull(notifications.after)
        // A session needs its user id: data with only a token reads as null.
        assertEquals("t", sessionFromJSONData(Session(7, "t").toData())!!.token)
        assertNull(sessionFromJSONData(JSONObject("""{"token": "t"}""")))
    }

    @Test
    fun profileSkipsBadCircuitsAndWallsAndDefaultsItsStates() {
        // A profile with only an id is refused.
        assertNull(profileFromJSONData(JSONObject("""{"id": 7}""")))
        // c2 lacks count and the other circuit fields, and w2 lacks everything but uuid, so both
        // are skipped. Wall w1's set_ids hold a repeat.
        val profile = profileFromJSONData(JSONObject("""{"id": 7, "username": "ann", "avatar_image": "a.png",
            "logbook": {"count": 12}, "beta_links": {},
            "circuits": [
                {"uuid": "c1", "name": "Reds", "description": "", "color": "000000", "count": 3, "is_public": true,
                 "is_listed": true, "user_id": 7, "created_at": "2026-01-01 00:00:00"},
                {"uuid": "c2", "name": "No count"}],
            "walls": [
                {"uuid": "w1", "user_id": 7, "name": "Home", "product_id": 1, "is_adjustable": true, "angle": 40,
                 "layout_id": 1, "product_size_id": 2, "hsm": 3, "set_ids": [2, 1, 2]},
                {"uuid": "w2"}],
            "social": {"followers_accepted": 4}, "follower_state": "pending"}"""))!!

        // Absent keys take defaults: isVerified false, followees 0 and followee state NONE. An
        // empty beta_links object gives null, and c1's color "000000" reads as "808080".
        assertEquals("a.png", profile.avatar)
        assertEquals(false, profile.isVerified)
        assertEquals(12, profile.logbook!!.count)
        assertNull(profile.betaLinks)
        assertEquals(listOf("808080"), profile.circuits!!.map { it.color })
        assertEquals(listOf("w1"), profile.walls!!.map { it.uuid })
        assertEquals(4, profile.social!!.followersAccepted)
        assertEquals(0, profile.social!!.followeesAccepted)
        assertEquals(Follow.State.NONE, profile.followeeState)
        assertEquals(followStateFromString("pending"), profile.followerState)
    }

    @Test
    fun wallJSONReadsBackWhatItWrites() {
        // linkedSetOf keeps insertion order 3, 1, which the JSON array and the read-back both
        // keep.
        val wall = createWallFromWallDetails(WallDetails(userId = 7, name = "Home", productId = 1, isAdjustable = false,
            angle = 25, layoutId = 1, productSizeId = 2, hsm = 3, serialNumber = null, holdSetIds = linkedSetOf(3, 1)))
        val data = jsonDataFromWall(wall)

        // A null serial leaves the key out, while a null created_at is written as JSON null.
        // Removing set_ids below makes the wall unreadable, so that key is required.
        assertFalse(data.has("serial_number"))
        assertTrue(data.isNull("created_at"))
        val back = wallFromJSONData(data)!!
        assertEquals(wall.uuid, back.uuid)
        assertEquals(listOf(3, 1), back.holdSetIds.toList())
        assertNull(back.serialNumber)
        assertNull(back.rejectionReasonCode)
        data.remove("set_ids")
        assertNull(wallFromJSONData(data))
    }
}

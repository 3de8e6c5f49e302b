package com.galvira.auroraboard.model

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LogbookJSONTest {

    @Test
    fun logbookItemsKeepOrderAndSkipBadEntries() {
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

        assertEquals(listOf("a1", "b1"), items.map { it.uuid })
        val ascent = items[0] as Ascent
        assertEquals(1, ascent.bidCount)
        assertEquals("2026-01-02", ascent.climbedOn)
        val bid = items[1] as Bid
        assertEquals("", bid.comment)
        assertTrue(bid.isMirror)
    }
}

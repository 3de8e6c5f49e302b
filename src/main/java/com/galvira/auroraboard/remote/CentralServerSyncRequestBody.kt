package com.galvira.auroraboard.remote

import com.galvira.auroraboard.bizop.SyncRequestBody
import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.model.SharedSync
import com.galvira.auroraboard.model.UserSync
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.model.WallExpungement
import com.galvira.auroraboard.model.jsonDataFromWall
import org.json.JSONArray
import org.json.JSONObject

/**
 * Private class that can convert itself into a HTTP request body for the syncs API endpoint.
 *
 * This request body supports:
 *
 * - multiframe climbs
 * - complete beta links
 * - complete climb stats
 * - an array of shared sync objects
 * - an array of wall objects
 * - an array of wall expungement objects
 * - an array of user sync objects
 *
 * @param sharedSyncs the list of previous shared_sync objects returned from a prior batch of syncs
 * @param session the user's session, or null if the user is not logged in
 * @param walls the user's walls to push, or null
 * @param wallExpungements the user's wall expungements to push, or null
 * @param userSyncs the list of previous user_sync objects returned from a prior batch of syncs
 */
internal class CentralServerSyncRequestBody(
        private val sharedSyncs: List<SharedSync>,
        private val session: Session?,
        private val walls: List<Wall>?,
        private val wallExpungements: List<WallExpungement>?,
        private val userSyncs: List<UserSync>?
) : SyncRequestBody {
    // request body -> json

    override fun toString(): String {
        // Builds the sync request as JSON text with "client" and "GET". "PUT" is added only when
        // there is something to push.
        val json = JSONObject()

        // client
        val client = JSONObject()
        // Capabilities are sent as the number 1, not as JSON booleans.
        client.put("enforces_product_passwords", 1)
        client.put("enforces_layout_passwords", 1)
        client.put("manages_power_responsibly", 1)
        json.put("client", client)

        // GET
        val getJSON = JSONObject()

        // query
        val queryJSON = JSONObject()
        queryJSON.put("include_multiframe_climbs", 1)
        queryJSON.put("include_all_beta_links", 1)
        queryJSON.put("include_null_climb_stats", 1)

        // These 16 tables are always requested. A session adds 8 more after them, and the array
        // keeps this order.
        val tableStrings = mutableListOf("products", "product_sizes")
        tableStrings.add("holes")
        tableStrings.add("leds")
        tableStrings.add("products_angles")
        tableStrings.add("layouts")
        tableStrings.add("product_sizes_layouts_sets")
        tableStrings.add("placements")
        tableStrings.add("holds")
        tableStrings.add("shapes")
        tableStrings.add("sets")
        tableStrings.add("placement_roles")
        tableStrings.add("climbs")
        tableStrings.add("climb_stats")
        tableStrings.add("beta_links")
        tableStrings.add("attempts")
        tableStrings.add("kits")
        // If the user is logged in, sync more tables.
        if (session != null) {
            // user_id is sent only when there is a session.
            queryJSON.put("user_id", session.userId)
            tableStrings.add("users")
            tableStrings.add("walls")
            tableStrings.add("wall_expungements")
            tableStrings.add("draft_climbs")
            tableStrings.add("ascents")
            tableStrings.add("bids")
            tableStrings.add("tags")
            tableStrings.add("circuits")
        }
        val tablesJSON = JSONArray(tableStrings)
        // The list never starts empty, so "tables" is always present.
        if (tablesJSON.length() > 0) {
            queryJSON.put("tables", tablesJSON)
        }

        // syncs
        val syncsJSON = JSONObject()
        // Empty arrays are left out rather than sent as []. With no shared or user syncs, the
        // "syncs" key is omitted entirely.
        val sharedSyncsJSON = sharedSyncsToJSONArray()
        if (sharedSyncsJSON.length() > 0) {
            syncsJSON.put("shared_syncs", sharedSyncsJSON)
        }
        val userSyncsJSON = userSyncsToJSONArray()
        if (userSyncsJSON.length() > 0) {
            syncsJSON.put("user_syncs", userSyncsJSON)
        }
        if (syncsJSON.length() > 0) {
            queryJSON.put("syncs", syncsJSON)
        }

        // The include flags are always set, so "query" and therefore "GET" are always sent.
        if (queryJSON.length() > 0) {
            getJSON.put("query", queryJSON)
        }
        if (getJSON.length() > 0) {
            json.put("GET", getJSON)
        }

        // PUT
        val putJSON = JSONObject()
        val wallsJSON = wallsToJSONArray()
        if (wallsJSON.length() > 0) {
            putJSON.put("walls", wallsJSON)
        }
        val wallExpungementsJSON = wallExpungementsToJSONArray()
        if (wallExpungementsJSON.length() > 0) {
            putJSON.put("wall_expungements", wallExpungementsJSON)
        }
        // With no walls and no expungements, whether the lists are null or empty, the body has no
        // "PUT" key at all.
        if (putJSON.length() > 0) {
            json.put("PUT", putJSON)
        }

        return json.toString()
    }

    /**
     * Marshals the list of shared sync objects into a JSON array.
     *
     * @return a JSON array of shared sync objects
     */
    private fun sharedSyncsToJSONArray(): JSONArray {
        val json = JSONArray()
        for (sharedSync in sharedSyncs) {
            val innerJSON = JSONObject()
            innerJSON.put("table_name", sharedSync.tableName)
            // The timestamp is sent as stored on the object, without reformatting.
            innerJSON.put("last_synchronized_at", sharedSync.lastSynchronizedAt)
            json.put(innerJSON)
        }
        return json
    }

    /**
     * Marshals the list of wall objects into a JSON array.
     *
     * @return a JSON array of wall objects
     */
    private fun wallsToJSONArray(): JSONArray {
        val json = JSONArray()
        // A null list is treated the same as an empty one.
        if (walls != null) {
            for (wall in walls) {
                val innerJSON = jsonDataFromWall(wall)
                json.put(innerJSON)
            }
        }
        return json
    }

    /**
     * Marshals the list of wall expungement objects into a JSON array.
     *
     * @return a JSON array of wall expungement objects
     */
    private fun wallExpungementsToJSONArray(): JSONArray {
        val json = JSONArray()
        if (wallExpungements != null) {
            for (wallExpungement in wallExpungements) {
                // Only the wall UUID is sent for an expungement.
                var innerJSON = JSONObject()
                innerJSON.put("wall_uuid", wallExpungement.wallUUID)
                json.put(innerJSON)
            }
        }
        return json
    }

    /**
     * Marshals the list of user sync objects into a JSON array.
     *
     * @return a JSON array of user sync objects
     */
    private fun userSyncsToJSONArray(): JSONArray {
        val json = JSONArray()
        // Null means no user syncs, and the "user_syncs" key is then left out.
        if (userSyncs != null) {
            for (userSync in userSyncs) {
                val innerJSON = JSONObject()
                innerJSON.put("user_id", userSync.userId)
                innerJSON.put("table_name", userSync.tableName)
                innerJSON.put("last_synchronized_at", userSync.lastSynchronizedAt)
                json.put(innerJSON)
            }
        }
        return json
    }
}

/*
 * Pulls the central server's tables into the local store in one request. sync builds the request
 * from the stored shared syncs and, when the session has a user id, that user's pending data. It
 * then hands each table of the response to an AllServices save or update call in a fixed order,
 * with rows parsing one table into models. syncNow wraps sync so that an Exception becomes a false
 * result for the callback.
 */
package com.galvira.auroraboard.service

import android.util.Log

import com.galvira.auroraboard.model.attemptFromJSONData
import com.galvira.auroraboard.model.betaLinkFromJSONData
import com.galvira.auroraboard.model.climbFromJSONData
import com.galvira.auroraboard.model.holdFromJSONData
import com.galvira.auroraboard.model.holdSetFromJSONData
import com.galvira.auroraboard.model.holeFromJSONData
import com.galvira.auroraboard.model.kitFromJSONData
import com.galvira.auroraboard.model.layoutFromJSONData
import com.galvira.auroraboard.model.ledFromJSONData
import com.galvira.auroraboard.model.placementFromJSONData
import com.galvira.auroraboard.model.placementRoleFromJSONData
import com.galvira.auroraboard.model.productAngleFromJSONData
import com.galvira.auroraboard.model.productFromJSONData
import com.galvira.auroraboard.model.productSizeFromJSONData
import com.galvira.auroraboard.model.productSizeLayoutHoldSetFromJSONData
import com.galvira.auroraboard.model.shapeFromJSONData
import com.galvira.auroraboard.model.sharedSyncFromJSONData
import com.galvira.auroraboard.model.tagFromJSONData
import com.galvira.auroraboard.model.userFromJSONData
import com.galvira.auroraboard.model.userSyncFromJSONData
import com.galvira.auroraboard.model.wallExpungementFromJSONData
import com.galvira.auroraboard.model.wallExpungementRejectionFromJSONData
import com.galvira.auroraboard.model.wallFromJSONData
import com.galvira.auroraboard.model.wallRejectionFromJSONData
import com.galvira.auroraboard.net.APIServer
import com.galvira.auroraboard.remote.CentralServerSyncRequestBody
import com.galvira.auroraboard.remote.centralServerSync

import org.json.JSONArray
import org.json.JSONObject

/**
 * Syncs the local database with the central server: sends the stored syncs, the session and the
 * user's unsynced walls and wall expungements, and saves what comes back.
 */
class Syncer(private val apiServer: APIServer) {

    /**
     * Runs on the calling thread. The callback gets true once every returned table, the rejections
     * and the new syncs are saved, false on any failure (the syncs are saved last, so the next
     * sync asks again for what this one missed).
     */
    fun syncNow(callback: (Boolean) -> Unit) {
        Log.d("<AuroraBoard>", "<Syncer><syncNow> BEGIN")
        // Only Exception subclasses are caught; an Error thrown by sync escapes and the callback
        // is not called.
        val synced = try {
            sync()
            true
        } catch (e: Exception) {
            Log.d("<AuroraBoard>", "<Syncer><syncNow> The sync failed: $e")
            false
        }
        Log.d("<AuroraBoard>", "<Syncer><syncNow> END synced = $synced")
        callback(synced)
    }

    /**
     * Each step throws on failure and stops the sequence, so the saves that ran before it have
     * already happened when syncNow reports false.
     */
    private fun sync() {
        val session = AllServices.readSession()
        // With no session, or a session without a user id, the walls, wall expungements and user
        // syncs go into the request as null.
        val userId = session?.userId
        val body = CentralServerSyncRequestBody(AllServices.readSharedSyncs(), session,
            userId?.let { AllServices.readWallsForSync(it) },
            userId?.let { AllServices.readWallExpungementsForSync(it) },
            userId?.let { AllServices.readUserSyncs(it) })
        // The token is null when there is no session. Any exception from this call ends the sync
        // before anything is saved.
        val response = centralServerSync(apiServer, session?.token, body)

        // Product, layout and hold tables are saved first, then the user data, then the
        // rejections, and the two sync lists last.
        AllServices.saveProducts(rows(response, "products", ::productFromJSONData))
        AllServices.saveProductSizes(rows(response, "product_sizes", ::productSizeFromJSONData))
        AllServices.saveHoles(rows(response, "holes", ::holeFromJSONData))
        AllServices.saveLeds(rows(response, "leds", ::ledFromJSONData))
        AllServices.saveProductAngles(rows(response, "products_angles", ::productAngleFromJSONData))
        AllServices.saveLayouts(rows(response, "layouts", ::layoutFromJSONData))
        AllServices.saveProductSizeLayoutHoldSets(
            rows(response, "product_sizes_layouts_sets", ::productSizeLayoutHoldSetFromJSONData))
        AllServices.savePlacements(rows(response, "placements", ::placementFromJSONData))
        AllServices.saveHolds(rows(response, "holds", ::holdFromJSONData))
        AllServices.saveShapes(rows(response, "shapes", ::shapeFromJSONData))
        AllServices.saveHoldSets(rows(response, "sets", ::holdSetFromJSONData))
        AllServices.savePlacementRoles(rows(response, "placement_roles", ::placementRoleFromJSONData))
        // Drafts join the published climbs in one call: 3 climbs and 2 drafts give one list of 5,
        // climbs first.
        AllServices.saveClimbs(rows(response, "climbs", ::climbFromJSONData) +
            rows(response, "draft_climbs", ::climbFromJSONData))
        // Climb stats, ascents, bids and circuits go to AllServices as raw arrays, unparsed here;
        // a missing key gives an empty array, as rows gives an empty list.
        AllServices.saveClimbStats(response.optJSONArray("climb_stats") ?: JSONArray())
        AllServices.saveBetaLinks(rows(response, "beta_links", ::betaLinkFromJSONData))
        AllServices.saveAttempts(rows(response, "attempts", ::attemptFromJSONData))
        AllServices.saveKits(rows(response, "kits", ::kitFromJSONData))

        AllServices.localSaveUsers(rows(response, "users", ::userFromJSONData))
        // wallFromJSONData can yield null, and those rows are dropped, so 4 rows with one null
        // save 3 walls.
        AllServices.saveWalls(rows(response, "walls", ::wallFromJSONData).filterNotNull())
        AllServices.saveWallExpungements(rows(response, "wall_expungements", ::wallExpungementFromJSONData))
        AllServices.saveAscents(response.optJSONArray("ascents") ?: JSONArray())
        AllServices.saveBids(response.optJSONArray("bids") ?: JSONArray())
        AllServices.saveTags(rows(response, "tags", ::tagFromJSONData))
        AllServices.localSaveCircuits(response.optJSONArray("circuits") ?: JSONArray())

        // Rejections are applied only after this response's own walls and wall expungements are
        // saved.
        AllServices.updateWalls(rows(response, "wall_rejections", ::wallRejectionFromJSONData))
        AllServices.updateWallExpungements(
            rows(response, "wall_expungement_rejections", ::wallExpungementRejectionFromJSONData))
        // Moving either of these saves above another save would let a later failure leave the new
        // syncs stored while that table's data was never saved.
        AllServices.saveSharedSyncs(rows(response, "shared_syncs", ::sharedSyncFromJSONData))
        AllServices.saveUserSyncs(rows(response, "user_syncs", ::userSyncFromJSONData))
    }

    /**
     * The rows of one table of the response, none when the table is not in it.
     */
    private fun <T> rows(response: JSONObject, table: String, parse: (JSONObject) -> T): List<T> {
        // optJSONArray gives null both for a missing key and for a value that is not an array, so
        // both cases yield an empty list.
        val array = response.optJSONArray(table) ?: return emptyList()
        // Rows keep the server's order. An element that is not an object makes getJSONObject throw
        // a JSONException, which aborts the whole sync.
        return (0 until array.length()).map { parse(array.getJSONObject(it)) }
    }
}

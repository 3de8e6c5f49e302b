/*
 * Models one climb record and its decoding from a server JSON row. climbFromJSONData reads every
 * field by key, collects the placements array into an insertion-ordered set, then calls the
 * constructor. The immutable, Serializable class works out its type, matching flag and web link
 * from stored fields on each access.
 */
package com.galvira.auroraboard.model

import java.io.Serializable
import java.util.Locale
import org.json.JSONObject

class Climb(
    val uuid: String,
    val layoutId: Int,
    val setterId: Int,
    val setterUsername: String,
    val name: String,
    val description: String,
    val hsm: Int,
    val edgeLeft: Int,
    val edgeRight: Int,
    val edgeBottom: Int,
    val edgeTop: Int,
    val framesCount: Int,
    val framesPace: Int,
    val placements: Set<ClimbPlacement>,
    val isDraft: Boolean,
    val isListed: Boolean,
    val createdAt: String
) : Serializable {
    /**
     * Worked out on each read: only more than one frame makes a route, so framesCount 0 or 1 gives
     * Boulder and 3 gives Route.
     */
    val type: ClimbType get() = if (framesCount > 1) ClimbType.Route else ClimbType.Boulder
    val isRoute get() = type == ClimbType.Route
    /**
     * True unless the lowercased description contains "no match" anywhere, so "No Matching" also
     * gives false; lowercasing uses the default locale.
     */
    val isMatching get() = !description.lowercase(Locale.getDefault()).contains("no match")
    fun deepLinkURL(host: String) = "https://$host/climbs/$uuid"
}

/**
 * Reads a climbs row as the server sends it, placements as [{placement_id, placement_role_id,
 * frame}]; a missing key throws JSONException.
 */
fun climbFromJSONData(data: JSONObject): Climb {
    val placementsData = data.getJSONArray("placements")
    // LinkedHashSet keeps the placements in the order the array lists them.
    val placements = LinkedHashSet<ClimbPlacement>()
    for (i in 0 until placementsData.length()) {
        val placementData = placementsData.getJSONObject(i)
        placements.add(ClimbPlacement(placementData.getInt("placement_id"), placementData.getInt("placement_role_id"), placementData.getInt("frame")))
    }
    return Climb(data.getString("uuid"), data.getInt("layout_id"), data.getInt("setter_id"),
        data.getString("setter_username"), data.getString("name"), data.getString("description"),
        data.getInt("hsm"), data.getInt("edge_left"), data.getInt("edge_right"), data.getInt("edge_bottom"),
        data.getInt("edge_top"), data.getInt("frames_count"), data.getInt("frames_pace"), placements,
        data.getBoolean("is_draft"), data.getBoolean("is_listed"), data.getString("created_at"))
}

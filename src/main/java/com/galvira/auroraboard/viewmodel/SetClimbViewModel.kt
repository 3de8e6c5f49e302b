package com.galvira.auroraboard.viewmodel

import android.util.Log
import com.galvira.auroraboard.model.Climb
import com.galvira.auroraboard.model.ClimbDetails
import com.galvira.auroraboard.model.ClimbPlacement
import com.galvira.auroraboard.model.ClimbPlacementMinimalData
import com.galvira.auroraboard.model.ClimbType
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.service.AllServices

/**
 * The climb the hold editor sets: a null climbUUID is a new climb. The min/max bound the number of
 * placements in one frame.
 */
class SetClimbViewModel(
    val climbUUID: String?,
    val climbType: ClimbType,
    var name: String,
    var description: String,
    val climbPlacements: ArrayList<ClimbPlacement>,
    var framesCount: Int,
    val framesPace: Int,
    val isDraft: Boolean,
    val wall: Wall,
    val climbMinPositionsPerFrame: Int?,
    val climbMaxPositionsPerFrame: Int?
) {
    /**
     * The frame being edited, from 0.
     */
    var frame = 0

    /**
     * The product's roles in their order; a tap cycles a placement through them.
     */
    private val roles by lazy { AllServices.readPlacementRoles(wall.productId).sortedBy { it.position } }

    /**
     * A tap at (x, y) in board units: the nearest placement of the wall joins the frame in its
     * default role, then takes the roles after it in turn, and leaves the frame after the last
     * role before its default one. False when no placement is near.
     */
    fun tap(x: Float, y: Float): Boolean {
        val placement = AllServices.readClosestPlacement(wall, null, x, y) ?: return false
        val index = climbPlacements.indexOfFirst { it.placementId == placement.id && it.frame == frame }
        if (index < 0) {
            climbPlacements.add(ClimbPlacement(placement.id, placement.defaultPlacementRoleId, frame))
            return true
        }
        val roleIds = roles.map { it.id }
        val start = roleIds.indexOf(placement.defaultPlacementRoleId).coerceAtLeast(0)
        val next = if (roleIds.isEmpty()) start else (roleIds.indexOf(climbPlacements[index].roleId) + 1) % roleIds.size
        if (next == start) climbPlacements.removeAt(index)
        else climbPlacements[index] = ClimbPlacement(placement.id, roleIds[next], frame)
        return true
    }

    /**
     * Moves to the next frame; past the last one a new empty frame is added.
     */
    fun nextFrame() {
        frame += 1
        if (frame >= framesCount) framesCount = frame + 1
    }

    fun previousFrame() {
        if (frame > 0) frame -= 1
    }

    /**
     * Drops the frame being edited; the later frames move down by one.
     */
    fun removeFrame() {
        if (framesCount < 2) return
        val removed = frame
        val kept = climbPlacements.filter { it.frame != removed }
            .map { if (it.frame > removed) ClimbPlacement(it.placementId, it.roleId, it.frame - 1) else it }
        climbPlacements.clear()
        climbPlacements.addAll(kept)
        framesCount -= 1
        if (frame >= framesCount) frame = framesCount - 1
    }

    /**
     * The frame's placements as a ClimbView draws them.
     */
    fun placementsToDraw(): List<ClimbPlacementMinimalData> = climbPlacements.filter { it.frame == frame }.mapNotNull {
        val placement = AllServices.readPlacement(it.placementId) ?: return@mapNotNull null
        val hole = AllServices.readHole(placement.holeId) ?: return@mapNotNull null
        val role = AllServices.readPlacementRole(it.roleId) ?: return@mapNotNull null
        ClimbPlacementMinimalData(it.placementId, it.roleId, hole.x, hole.y,
            AllServices.readLed(wall.productSizeId, hole.id)?.position, role.ledColor, role.screenColor)
    }

    /**
     * True when every frame holds between the minimum and maximum number of placements.
     */
    fun hasValidFrames(): Boolean = (0 until framesCount).all { frame ->
        val count = climbPlacements.count { it.frame == frame }
        val min = climbMinPositionsPerFrame
        val max = climbMaxPositionsPerFrame
        (min == null || count >= min) && (max == null || count <= max)
    }

    /**
     * Saves the climb on the server and locally (blocking; call off the main thread). Null when it
     * was not saved.
     */
    fun save(): Climb? {
        Log.d("<AuroraBoard>", "<SetClimbViewModel><save> BEGIN")
        val placementIds = climbPlacements.map { it.placementId }.distinct()
        val setIds = placementIds.mapNotNull { AllServices.readPlacement(it)?.setId }.toSet()
        val edges = AllServices.readEdges(placementIds)
        val details = ClimbDetails(climbUUID, wall.layoutId, name, description, AllServices.readHSM(setIds),
            edges.edgeLeft, edges.edgeRight, edges.edgeBottom, edges.edgeTop, framesCount, framesPace,
            climbPlacements.toList(), isDraft)
        return AllServices.saveClimb(details)
    }
}

package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.ClimbPlacementMinimalData

/**
 * The placements of one frame of a climb as drawn and lit: the hole's position (its mirrored hole
 * when isMirror), the LED position of that hole on the product size (null without one) and the
 * colours of the placement's role.
 */
fun sqliteReadClimbPlacementMinimalData(
    sqliteDatabase: SQLiteDatabase,
    climbUUID: String,
    productSizeId: Int,
    isMirror: Boolean,
    frame: Int,
): List<ClimbPlacementMinimalData> {
    // A hole without a mirrored hole (one on the mirror axis) stays where it is.
    val holeIdColumn = if (isMirror) "COALESCE(placement_holes.mirrored_hole_id, placement_holes.id)" else "placement_holes.id"
    val query: String = """
        SELECT climbs_placements.placement_id, climbs_placements.placement_role_id, holes.x, holes.y,
               leds.position, placement_roles.led_color, placement_roles.screen_color
          FROM climbs_placements
          JOIN placements ON placements.id = climbs_placements.placement_id
          JOIN holes AS placement_holes ON placement_holes.id = placements.hole_id
          JOIN holes ON holes.id = $holeIdColumn
          JOIN placement_roles ON placement_roles.id = climbs_placements.placement_role_id
          LEFT JOIN leds ON leds.hole_id = holes.id AND leds.product_size_id = ?
         WHERE climbs_placements.climb_uuid = ?
           AND climbs_placements.frame = ?
         ORDER BY climbs_placements.placement_id ASC
    """.trimIndent()

    with(sqliteDatabase.rawQuery(query, arrayOf(productSizeId.toString(), climbUUID, frame.toString()))) {
        val list = mutableListOf<ClimbPlacementMinimalData>()
        if (moveToFirst()) {
            do {
                list.add(ClimbPlacementMinimalData(
                    placementId = getInt(0),
                    roleId = getInt(1),
                    x = getInt(2),
                    y = getInt(3),
                    position = if (isNull(4)) null else getInt(4),
                    ledColor = getString(5),
                    screenColor = getString(6),
                ))
            } while (moveToNext())
        }
        close()
        return list.toList()
    }
}

package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Placement
import com.galvira.auroraboard.model.Wall

/**
 * The placement of the wall's layout and hold sets whose hole is nearest to (x, y) in board units,
 * only among holes of mirrorGroup when it is not null. Null when no placement qualifies.
 */
fun sqliteReadClosestPlacement(sqliteDatabase: SQLiteDatabase, wall: Wall, mirrorGroup: Int?, x: Float, y: Float): Placement? {
    val mirrorGroupClause = if (mirrorGroup != null) "AND holes.mirror_group = ?" else ""
    // Bound text in arithmetic is taken as a number.
    val query: String = """
        SELECT placements.id, placements.layout_id, placements.hole_id, placements.set_id,
               placements.default_placement_role_id
          FROM placements
          JOIN holes ON holes.id = placements.hole_id
         WHERE placements.layout_id = ?
           AND placements.set_id IN (${wall.holdSetIds.joinToString(", ") { "?" }})
           $mirrorGroupClause
         ORDER BY (holes.x - ?) * (holes.x - ?) + (holes.y - ?) * (holes.y - ?) ASC
         LIMIT 1
    """.trimIndent()
    val values = listOf(wall.layoutId.toString()) + wall.holdSetIds.map { it.toString() } +
        listOfNotNull(mirrorGroup?.toString()) + listOf(x, x, y, y).map { it.toString() }

    with(sqliteDatabase.rawQuery(query, values.toTypedArray())) {
        val placement = if (moveToFirst()) Placement(
            id = getInt(0),
            layoutId = getInt(1),
            holeId = getInt(2),
            setId = getInt(3),
            defaultPlacementRoleId = getInt(4),
        ) else null
        close()
        return placement
    }
}

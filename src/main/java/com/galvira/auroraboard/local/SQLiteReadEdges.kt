package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Edges

/**
 * The bounding box of the holes of the given placements, the values stored in climbs.edge_*.
 * With no placement found every edge is 0.
 */
fun sqliteReadEdges(sqliteDatabase: SQLiteDatabase, placementIds: List<Int>): Edges {
    val query: String = """
        SELECT min(holes.x), max(holes.x), min(holes.y), max(holes.y)
          FROM placements
          JOIN holes ON holes.id = placements.hole_id
         WHERE placements.id IN (${placementIds.joinToString(", ") { "?" }})
    """.trimIndent()

    with(sqliteDatabase.rawQuery(query, placementIds.map { it.toString() }.toTypedArray())) {
        moveToFirst()
        // Aggregates give one row; its values are NULL when nothing matched, and getInt reads 0.
        val edges = Edges(
            edgeLeft = getInt(0),
            edgeRight = getInt(1),
            edgeBottom = getInt(2),
            edgeTop = getInt(3),
        )
        close()
        return edges
    }
}

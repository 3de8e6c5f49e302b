/*
 * Builds one Climb from two queries on the same uuid. The placements are read first and collected,
 * then the climbs row is read and the collected placements are attached to it. Each cursor is
 * closed before the next step starts.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Climb
import com.galvira.auroraboard.model.ClimbPlacement

/**
 * The climb with its placements, ordered by frame and placement; null when no row has the uuid.
 * Drafts and delisted climbs are read too.
 */
fun sqliteReadClimb(sqliteDatabase: SQLiteDatabase, uuid: String): Climb? {
	val placementsQuery: String = """
		SELECT placement_id, placement_role_id, frame
		  FROM climbs_placements
		 WHERE climb_uuid = ?
		 ORDER BY frame ASC, placement_id ASC
	""".trimIndent()

	// An insertion-ordered set, so the frame-then-placement order of the query carries into
	// Climb.placements.
	val placements = mutableSetOf<ClimbPlacement>()

	with(sqliteDatabase.rawQuery(placementsQuery, arrayOf(uuid))) {
		if (moveToFirst()) {
			do {
				placements.add(ClimbPlacement(
					placementId = getInt(0),
					roleId = getInt(1),
					frame = getInt(2),
				))
			} while (moveToNext())
		}

		close()
	}

	val query: String = """
		SELECT layout_id, setter_id, setter_username, name, description, hsm, edge_left, edge_right, edge_bottom, edge_top,
		       frames_count, frames_pace, is_draft, is_listed, created_at
		  FROM climbs
		 WHERE uuid = ?
	""".trimIndent()

	// Assigned once inside the with block below; it stays null when no climbs row matches, even if
	// placements were found.
	val climb: Climb?

	with(sqliteDatabase.rawQuery(query, arrayOf(uuid))) {
		// Booleans are stored as integers, and any nonzero value reads as true.
		climb = if (moveToFirst()) Climb(
			uuid = uuid,
			layoutId = getInt(0),
			setterId = getInt(1),
			setterUsername = getString(2),
			name = getString(3),
			description = getString(4),
			hsm = getInt(5),
			edgeLeft = getInt(6),
			edgeRight = getInt(7),
			edgeBottom = getInt(8),
			edgeTop = getInt(9),
			framesCount = getInt(10),
			framesPace = getInt(11),
			placements = placements.toSet(),
			isDraft = getInt(12) != 0,
			isListed = getInt(13) != 0,
			createdAt = getString(14),
		) else null

		close()
	}

	return climb
}

package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.WallExpungement

/**
 * Like sqliteReadWallsForSync: the user's expungements that the server has neither accepted
 * (created_at is set then) nor rejected. The user is the owner of the expunged wall.
 */
fun sqliteReadWallExpungementsForSync(sqliteDatabase: SQLiteDatabase, userId: Int): List<WallExpungement> {
	val query: String = """
		SELECT wall_expungements.wall_uuid
		  FROM wall_expungements
		 INNER JOIN walls ON walls.uuid = wall_expungements.wall_uuid
		 WHERE walls.user_id = ?
		   AND wall_expungements.created_at IS NULL
		   AND wall_expungements.rejection_reason_code IS NULL
	""".trimIndent()

	with(sqliteDatabase.rawQuery(query, arrayOf(userId.toString()))) {
		val list = mutableListOf<WallExpungement>()

		if (moveToFirst()) {
			do {
				list.add(WallExpungement(
					wallUUID = getString(0),
					createdAt = null,
					rejectionReasonCode = null,
				))
			} while (moveToNext())
		}

		close()

		return list.toList()
	}
}

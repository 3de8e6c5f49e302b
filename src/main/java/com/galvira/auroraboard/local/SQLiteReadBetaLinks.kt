/*
 * Reads listed beta links from beta_links, either for one climb or for one Instagram user, newest
 * created_at first, and maps the rows to BetaLink. Both queries filter on is_listed = 1, so every
 * result sets isListed to true. The nullable columns foreign_username, angle and thumbnail are
 * checked with isNull before reading.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.BetaLink

/**
 * climbUUID is taken from the argument, so the query selects only the link and its metadata.
 */
fun sqliteReadBetaLinks(sqliteDatabase: SQLiteDatabase, climbUUID: String): List<BetaLink> {
	val query: String = """
		SELECT link, foreign_username, angle, thumbnail, created_at
		  FROM beta_links
		 WHERE is_listed = 1
		   AND climb_uuid = ?
		 ORDER BY created_at DESC
	""".trimIndent()

	with(sqliteDatabase.rawQuery(query, arrayOf(climbUUID))) {
		val list = mutableListOf<BetaLink>()

		if (moveToFirst()) {
			do {
				list.add(BetaLink(
					link = getString(0),
					foreignUsername = if (isNull(1)) null else getString(1),
					angle = if (isNull(2)) null else getInt(2),
					thumbnail = if (isNull(3)) null else getString(3),
					createdAt = getString(4),
					climbUUID = climbUUID,
					isListed = true,
				))
			} while (moveToNext())
		}

		close()

		return list.toList()
	}
}

/**
 * A null username returns an empty list without running any query.
 */
fun sqliteReadUserBetaLinks(sqliteDatabase: SQLiteDatabase, instagramUsername: String?): List<BetaLink> {
	val list = mutableListOf<BetaLink>()

	if (instagramUsername == null) return list.toList()

	// The row must match foreign_username exactly and have a link containing instagram. SQLite's
	// LIKE ignores ASCII case, so a link containing INSTAGRAM also matches.
	val query: String = """
		SELECT climb_uuid, link, foreign_username, angle, thumbnail, created_at
		  FROM beta_links
		 WHERE is_listed = 1
		   AND (foreign_username = ? AND link LIKE '%instagram%')
		 ORDER BY created_at DESC
	""".trimIndent()

	with(sqliteDatabase.rawQuery(query, arrayOf(instagramUsername))) {
		if (moveToFirst()) {
			do {
				list.add(BetaLink(
					climbUUID = getString(0),
					link = getString(1),
					foreignUsername = if (isNull(2)) null else getString(2),
					angle = if (isNull(3)) null else getInt(3),
					thumbnail = if (isNull(4)) null else getString(4),
					createdAt = getString(5),
					isListed = true,
				))
			} while (moveToNext())
		}

		close()

		return list.toList()
	}
}

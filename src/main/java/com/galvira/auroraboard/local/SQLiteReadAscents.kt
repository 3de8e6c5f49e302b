/*
 * Builds one user's logbook by joining a select from ascents and a select from bids with UNION,
 * keeping only the kinds named in types. Rows come back ordered by climbed_at descending and
 * become an Ascent or a Bid according to the type column. Both selects expose the same twelve
 * columns in the same order so the UNION lines up. Bids fill attempt_id, quality, difficulty and
 * is_benchmark with NULL.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Ascent
import com.galvira.auroraboard.model.Bid
import com.galvira.auroraboard.model.LogbookItem

fun sqliteReadLogbook(
	sqliteDatabase: SQLiteDatabase,
	userId: Int,
	types: Set<String>,
): List<LogbookItem> {
	val queryArray: MutableList<String> = mutableListOf()
	// One userId argument is added per included select, in the same order as the selects, so each
	// ? gets its own value.
	val argsArray: MutableList<String> = mutableListOf()

	if (types.contains("ascent")) {
		// The leading type column tags each row so the reader below can tell ascents from bids.
		queryArray.add("""
			SELECT "ascent" AS `type`,
			       uuid AS uuid,
			       climb_uuid AS climb_uuid,
			       angle AS angle,
			       is_mirror AS is_mirror,
			       attempt_id AS attempt_id,
			       bid_count AS bid_count,
			       quality AS quality,
			       difficulty AS difficulty,
			       is_benchmark AS is_benchmark,
			       comment AS comment,
			       climbed_at AS climbed_at
			  FROM ascents
			 WHERE user_id = ?
		""")

		argsArray.add(userId.toString())
	}

	if (types.contains("bid")) {
		queryArray.add("""
			SELECT "bid" AS `type`,
			       uuid AS uuid,
			       climb_uuid AS climb_uuid,
			       angle AS angle,
			       is_mirror AS is_mirror,
			       NULL AS attempt_id,
			       bid_count AS bid_count,
			       NULL AS quality,
			       NULL AS difficulty,
			       NULL AS is_benchmark,
			       comment AS comment,
			       climbed_at AS climbed_at
			  FROM bids
			 WHERE user_id = ?
		""")

		argsArray.add(userId.toString())
	}

	// If types holds neither "ascent" nor "bid", there is nothing to query and an empty list is
	// returned. Other strings in types are ignored.
	if (queryArray.size < 1) return emptyList()

	// The outer ORDER BY sorts both kinds together. For example, a bid climbed after an ascent
	// comes before it. UNION also drops fully identical rows.
	val query: String = """
		SELECT ccc.* FROM ( ${queryArray.joinToString(separator = " UNION ")} ) AS ccc
		ORDER BY ccc.climbed_at DESC
	""".trimIndent()

	with(sqliteDatabase.rawQuery(query, argsArray.toTypedArray())) {
		val list = mutableListOf<LogbookItem>()

		if (moveToFirst()) {
			// Breaking after a failed moveToNext visits every row exactly once.
			while (true) {
				val type: String = getString(0)

				// Rows are dispatched on column 0, and a type other than ascent or bid adds
				// nothing.
				when(type) {
					"ascent" -> {
						// wall_uuid is not part of the union, so logbook ascents carry a null
						// wallUUID.
						list.add(Ascent(
							uuid = getString(1),
							wallUUID = null,
							climbUUID = getString(2),
							userID = userId,
							angle = getInt(3),
							isMirror = getInt(4) != 0,
							attemptId = getInt(5),
							bidCount = getInt(6),
							quality = getInt(7),
							difficulty = getInt(8),
							isBenchmark = getInt(9) != 0,
							comment = getString(10),
							climbedAt = getString(11),
						))
					}
					"bid" -> {
						// Bid reads only the columns the bids select fills. It skips indices 5, 7,
						// 8 and 9, which are NULL for bids.
						list.add(Bid(
							uuid = getString(1),
							userID = userId,
							climbUUID = getString(2),
							angle = getInt(3),
							isMirror = getInt(4) != 0,
							bidCount = getInt(6),
							comment = getString(10),
							climbedAt = getString(11),
						))
					}
				}

				if (!moveToNext()) break
			}
		}

		close()

		return list.toList()
	}
}

/*
 * Applies a JSON array of bid records to the local bids table in one transaction, in the same way
 * as the ascent saver. Records with all required fields are upserted when is_listed is true,
 * deleted by uuid when it is false, and skipped otherwise. Any thrown error, including a failed
 * insert, rolls back the whole batch.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import android.util.Log

import org.json.JSONArray

/* <SAVE> */
fun sqliteSaveBids(sqliteDatabase: SQLiteDatabase, bids: JSONArray) {
    // Returns early on an empty array, before any statement is compiled.
    if (bids.length() < 1) return
    val bidsQueryString = "INSERT OR REPLACE INTO bids (uuid, user_id, climb_uuid, angle, is_mirror, bid_count, comment, climbed_at, created_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)"
    val insertBids = sqliteDatabase.compileStatement(bidsQueryString)

    val bidsDeleteString = "DELETE FROM bids WHERE uuid = ?"
    val deleteBids = sqliteDatabase.compileStatement(bidsDeleteString)

    sqliteDatabase.beginTransaction()
    try {
        for (i in 0..(bids.length() - 1)) {
            val bid = bids.getJSONObject(i)
            val bidUUID = if (bid.isNull("uuid")) null else bid.getString("uuid")
            val userID = if (bid.isNull("user_id")) null else bid.getInt("user_id")
            val climbUUID = if (bid.isNull("climb_uuid")) null else bid.getString("climb_uuid")
            val angle = if (bid.isNull("angle")) null else bid.getInt("angle")
            val isMirror = if (bid.isNull("is_mirror")) null else bid.getBoolean("is_mirror")
            // bid_count defaults to 1 and a null comment becomes an empty string, so neither field
            // can cause a record to be skipped.
            val bidCount = if (bid.isNull("bid_count")) 1 else bid.getInt("bid_count")
            val climbedAt = if (bid.isNull("climbed_at")) null else bid.getString("climbed_at")
            val comment = if (bid.isNull("comment")) "" else bid.getString("comment")
            val createdAt = if (bid.isNull("created_at")) null else bid.getString("created_at")
            val bidIsListed = if (bid.isNull("is_listed")) null else bid.getBoolean("is_listed")
            // A record missing any other field is ignored entirely and is neither saved nor
            // deleted.
            if (bidUUID == null ||
                userID == null ||
                climbUUID == null ||
                angle == null ||
                isMirror == null ||
                climbedAt == null ||
                createdAt == null ||
                bidIsListed == null) {
                continue
            } else if (bidIsListed) {
                // Values are rebound as text for each record, for example angle 40 as "40" and
                // is_mirror false as "0".
                insertBids.clearBindings()
                insertBids.bindString(1, bidUUID)
                insertBids.bindString(2, userID.toString())
                insertBids.bindString(3,climbUUID)
                insertBids.bindString(4, angle.toString())
                insertBids.bindString(5, if (isMirror) "1" else "0")
                insertBids.bindString(6, bidCount.toString())
                insertBids.bindString(7, comment)
                insertBids.bindString(8, climbedAt)
                insertBids.bindString(9, createdAt)
                val rowID = insertBids.executeInsert()
                // Throwing prevents setTransactionSuccessful, so endTransaction rolls back all
                // inserts and deletes in this batch.
                if (rowID == -1L) throw RuntimeException("SQLiteSaveBid: Could not save bid.")
            } else {
                // Deleting a uuid that has no row affects nothing, and the returned count is not
                // checked.
                deleteBids.clearBindings()
                deleteBids.bindString(1, bidUUID)
                deleteBids.executeUpdateDelete()
                Log.d("<AuroraBoard>", "<sqliteSaveBids> Deleted bid with uuid ${bidUUID}")
            }
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
        insertBids.close()
        deleteBids.close()
    }
}
/* </SAVE> */

/*
 * Applies a batch of ascent records from a JSON array to the local ascents table. One transaction
 * wraps the whole batch. Each record that has every required field is upserted when is_listed is
 * true and deleted by uuid when it is false, while records missing a required field are skipped.
 * Both statements are compiled once and rebound for each record, and any thrown error rolls the
 * entire batch back.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import android.util.Log

import org.json.JSONArray

/* <SAVE> */
fun sqliteSaveAscents2(sqliteDatabase: SQLiteDatabase, ascents: JSONArray) {
    // An empty array returns before any statement is compiled or any transaction is opened.
    if (ascents.length() < 1) return
    val ascentsQueryString = "INSERT OR REPLACE INTO ascents (uuid, wall_uuid, climb_uuid, angle, is_mirror, user_id, attempt_id, bid_count, quality, difficulty, is_benchmark, comment, climbed_at, created_at, rejection_reason_code) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
    val insertAscents = sqliteDatabase.compileStatement(ascentsQueryString)

    val ascentsDeleteString = "DELETE FROM ascents WHERE uuid = ?"
    val deleteAscents = sqliteDatabase.compileStatement(ascentsDeleteString)

    sqliteDatabase.beginTransaction()
    try {
        // getJSONObject throws if an element is not an object, which also aborts the loop and
        // rolls the batch back.
        for (i in 0..(ascents.length() - 1)) {
            val ascent = ascents.getJSONObject(i)
            val ascentUUID = if (ascent.isNull("uuid")) null else ascent.getString("uuid")
            val climbUUID = if (ascent.isNull("climb_uuid")) null else ascent.getString("climb_uuid")
            val angle = if (ascent.isNull("angle")) null else ascent.getInt("angle")
            val isMirror = if (ascent.isNull("is_mirror")) null else ascent.getBoolean("is_mirror")
            val userID = if (ascent.isNull("user_id")) null else ascent.getInt("user_id")
            val attemptID = if (ascent.isNull("attempt_id")) null else ascent.getInt("attempt_id")
            // A missing bid_count defaults to 1 rather than causing the record to be skipped;
            // wall_uuid and is_benchmark are also optional.
            val bidCount = if (ascent.isNull("bid_count")) 1 else ascent.getInt("bid_count")
            val quality = if (ascent.isNull("quality")) null else ascent.getInt("quality")
            val difficulty = if (ascent.isNull("difficulty")) null else ascent.getInt("difficulty")
            val comment = if (ascent.isNull("comment")) null else ascent.getString("comment")
            val climbedAt = if (ascent.isNull("climbed_at")) null else ascent.getString("climbed_at")
            val createdAt = if (ascent.isNull("created_at")) null else ascent.getString("created_at")
            val ascentIsListed = if (ascent.isNull("is_listed")) null else ascent.getBoolean("is_listed")
            // Every other field, comment included, is required; a record lacking any of them is
            // silently ignored, so it is neither saved nor deleted.
            if (ascentUUID == null ||
                climbUUID == null ||
                angle == null ||
                isMirror == null ||
                userID == null ||
                attemptID == null ||
                quality == null ||
                difficulty == null ||
                comment == null ||
                climbedAt == null ||
                createdAt == null ||
                ascentIsListed == null) {
                continue
            } else if (ascentIsListed) {
                // clearBindings drops the previous record's values before rebinding. Numbers and
                // booleans are bound as text, for example angle 40 as "40" and is_mirror true as
                // "1". INSERT OR REPLACE overwrites a row with a conflicting key.
                insertAscents.clearBindings()
                insertAscents.bindString(1, ascentUUID)
                if (ascent.isNull("wall_uuid")) {
                    insertAscents.bindNull(2)
                } else {
                    insertAscents.bindString(2, ascent.getString("wall_uuid"))
                }
                insertAscents.bindString(3, climbUUID)
                insertAscents.bindString(4, angle.toString())
                insertAscents.bindString(5, if (isMirror) "1" else "0")
                insertAscents.bindString(6, userID.toString())
                insertAscents.bindString(7, attemptID.toString())
                insertAscents.bindString(8, bidCount.toString())
                insertAscents.bindString(9, quality.toString())
                insertAscents.bindString(10, difficulty.toString())
                insertAscents.bindString(11, if (!ascent.isNull("is_benchmark") && ascent.getBoolean("is_benchmark")) "1" else "0")
                insertAscents.bindString(12, comment)
                insertAscents.bindString(13, climbedAt)
                insertAscents.bindString(14, createdAt)
                // Saved ascents always get a null rejection_reason_code, which replaces any
                // earlier value when an existing row is overwritten.
                insertAscents.bindNull(15)
                val rowID = insertAscents.executeInsert()
                // executeInsert returns -1 on failure. Throwing skips setTransactionSuccessful, so
                // endTransaction rolls back every change in the batch.
                if (rowID == -1L) throw RuntimeException("SQLiteSaveAscent: Could not save ascent.")
            } else {
                deleteAscents.clearBindings()
                deleteAscents.bindString(1, ascentUUID)
                deleteAscents.executeUpdateDelete()
                Log.d("<AuroraBoard>", "<sqliteSaveAscents2> Deleted ascent with uuid ${ascentUUID}")
            }
        }
        // This line is reached only when every record was handled, which lets endTransaction
        // commit.
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
        insertAscents.close()
        deleteAscents.close()
    }
}
/* </SAVE> */

/*
 * Writes a server batch of climb stats into climb_stats and rebuilds the climb_cache_fields row of
 * each climb the batch touched. The four statements are compiled once and rebound for each record.
 * Inside one transaction, each record either replaces the row for its (climb, angle) pair or
 * deletes that row, and its uuid is collected. After every record is applied, each collected
 * climb's cache row is deleted and recomputed from climb_stats, so the sums reflect the whole
 * batch.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import android.util.Log

import org.json.JSONArray

/* <SAVE> */
fun sqliteSaveClimbStats2(sqliteDatabase: SQLiteDatabase, climbStats: JSONArray) {
    // An empty array returns before any statement is compiled or any transaction begins.
    if (climbStats.length() < 1) return
    val insertClimbStats = sqliteDatabase.compileStatement(
        "INSERT OR REPLACE INTO climb_stats (climb_uuid, angle, display_difficulty, benchmark_difficulty, difficulty_average, quality_average, ascensionist_count) VALUES (?, ?, ?, ?, ?, ?, ?)",
    )
    val deleteClimbStats = sqliteDatabase.compileStatement("DELETE FROM climb_stats WHERE climb_uuid = ? AND angle = ?")
    // The cache row sums up a climb's stats over all angles, averages weighted by ascensionists;
    // the climb list sorts by it where a climb has no stats at the wall's angle.
    val deleteCacheFields = sqliteDatabase.compileStatement("DELETE FROM climb_cache_fields WHERE climb_uuid = ?")
    val insertCacheFields = sqliteDatabase.compileStatement(
        """INSERT INTO climb_cache_fields (climb_uuid, display_difficulty, quality_average, ascensionist_count)
            SELECT climb_uuid, sum(display_difficulty * ascensionist_count) / sum(ascensionist_count),
            sum(quality_average * ascensionist_count) / sum(ascensionist_count), sum(ascensionist_count)
            FROM climb_stats WHERE climb_uuid = ? GROUP BY climb_uuid""".trimIndent(),
    )
    // A set, so a climb with several angles in the batch has its cache rebuilt only once. Uuids of
    // deleted rows are collected too, so lost angles drop out of the sums.
    val climbUUIDs = mutableSetOf<String>()

    // One transaction covers the whole array; a malformed JSON value throws and rolls it back.
    sqliteDatabase.beginTransaction()
    try {
        for (i in 0..(climbStats.length() - 1)) {
            val climbStat = climbStats.getJSONObject(i)
            val climbUUID = if (climbStat.isNull("climb_uuid")) null else climbStat.getString("climb_uuid")
            val angle = if (climbStat.isNull("angle")) null else climbStat.getInt("angle")
            val difficultyAverage = if (climbStat.isNull("difficulty_average")) null else climbStat.getDouble("difficulty_average")
            val qualityAverage = if (climbStat.isNull("quality_average")) null else climbStat.getDouble("quality_average")
            // A missing count is stored as 0, while missing averages send the record down the
            // delete branch.
            val ascensionistCount = if (climbStat.isNull("ascensionist_count")) 0 else climbStat.getInt("ascensionist_count")
            // A record without climb_uuid or angle is skipped silently.
            if (climbUUID == null || angle == null) {
                continue
            }
            climbUUIDs.add(climbUUID)
            // include_null_climb_stats asks the server for stats that lost their last ascent, with
            // null averages: those delete the stored row.
            if (difficultyAverage != null && qualityAverage != null) {
                insertClimbStats.clearBindings()
                insertClimbStats.bindString(1, climbUUID)
                insertClimbStats.bindString(2, angle.toString())
                if (climbStat.isNull("display_difficulty")) {
                    insertClimbStats.bindNull(3)
                } else {
                    insertClimbStats.bindString(3, climbStat.getDouble("display_difficulty").toString())
                }
                if (climbStat.isNull("benchmark_difficulty")) {
                    insertClimbStats.bindNull(4)
                } else {
                    insertClimbStats.bindString(4, climbStat.getDouble("benchmark_difficulty").toString())
                }
                insertClimbStats.bindString(5, difficultyAverage.toString())
                insertClimbStats.bindString(6, qualityAverage.toString())
                insertClimbStats.bindString(7, ascensionistCount.toString())
                // Throwing here skips setTransactionSuccessful, so endTransaction rolls back every
                // row written so far.
                if (insertClimbStats.executeInsert() == -1L) throw RuntimeException("sqliteSaveClimbStats2: Could not save climb stat.")
            } else {
                deleteClimbStats.clearBindings()
                deleteClimbStats.bindString(1, climbUUID)
                deleteClimbStats.bindString(2, angle.toString())
                // When no row exists for this climb and angle, the delete changes nothing.
                deleteClimbStats.executeUpdateDelete()
                Log.d("<AuroraBoard>", "<sqliteSaveClimbStats2> Deleted climb stat of climb ${climbUUID} at angle ${angle}")
            }
        }
        // Runs after the loop so each aggregate reads the final climb_stats. For example, 40° with
        // difficulty 20 and 3 ascensionists plus 45° with difficulty 22 and 1 gives (60 + 22) / 4
        // = 20.5, with a count of 4.
        for (climbUUID in climbUUIDs) {
            deleteCacheFields.clearBindings()
            deleteCacheFields.bindString(1, climbUUID)
            deleteCacheFields.executeUpdateDelete()
            insertCacheFields.clearBindings()
            insertCacheFields.bindString(1, climbUUID)
            // When every angle of the climb was deleted, the SELECT yields no row, so after the
            // delete above the climb has no cache row.
            insertCacheFields.executeInsert()
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    insertClimbStats.close()
    deleteClimbStats.close()
    deleteCacheFields.close()
    insertCacheFields.close()
}
/* </SAVE> */

/*
 * Reads the grade row for one difficulty value into a DifficultyGrade, or null when no row has
 * that value.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.DifficultyGrade

fun sqliteReadDifficultyGrade(sqliteDatabase: SQLiteDatabase, difficulty: Int): DifficultyGrade? {
    val query: String = """
        SELECT boulder_name, route_name, is_listed
          FROM difficulty_grades
         WHERE difficulty = ?
    """.trimIndent()

    with(sqliteDatabase.rawQuery(query, arrayOf(difficulty.toString()))) {
        // The difficulty is copied from the argument, not read back, and a nonzero is_listed reads
        // as true.
        val difficultyGrade = if (moveToFirst()) DifficultyGrade(
            difficulty = difficulty,
            boulderName = getString(0),
            routeName = getString(1),
            isListed = getInt(2) != 0,
        ) else null
        close()
        return difficultyGrade
    }
}

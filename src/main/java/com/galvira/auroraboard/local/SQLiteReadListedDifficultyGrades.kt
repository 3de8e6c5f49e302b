/*
 * Reads only the listed grades into DifficultyGrade values, from the same table that
 * sqliteReadDifficultyGrades reads in full.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.DifficultyGrade

/**
 * Listed grades, easiest first, as the grade pickers show them.
 */
fun sqliteReadListedDifficultyGrades(sqliteDatabase: SQLiteDatabase): List<DifficultyGrade> {
    val query: String = """
        SELECT difficulty, boulder_name, route_name
          FROM difficulty_grades
         WHERE is_listed = 1
         ORDER BY difficulty ASC
    """.trimIndent()

    with(sqliteDatabase.rawQuery(query, arrayOf())) {
        val list = mutableListOf<DifficultyGrade>()
        if (moveToFirst()) {
            do {
                // isListed is set to true directly because the WHERE clause already keeps only
                // rows with is_listed = 1, so that column is not selected.
                list.add(DifficultyGrade(
                    difficulty = getInt(0),
                    boulderName = getString(1),
                    routeName = getString(2),
                    isListed = true,
                ))
            } while (moveToNext())
        }
        close()
        return list.toList()
    }
}

/*
 * Reads every grade row, listed or not, into a list ordered from lowest difficulty up; an empty
 * table gives an empty list.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.DifficultyGrade

fun sqliteReadDifficultyGrades(sqliteDatabase: SQLiteDatabase): List<DifficultyGrade> {
    val query: String = """
        SELECT difficulty, boulder_name, route_name, is_listed
          FROM difficulty_grades
         ORDER BY difficulty ASC
    """.trimIndent()

    with(sqliteDatabase.rawQuery(query, arrayOf())) {
        val list = mutableListOf<DifficultyGrade>()
        // moveToFirst is false for an empty result, so the do-while body runs only when at least
        // one row exists.
        if (moveToFirst()) {
            do {
                list.add(DifficultyGrade(
                    difficulty = getInt(0),
                    boulderName = getString(1),
                    routeName = getString(2),
                    isListed = getInt(3) != 0,
                ))
            } while (moveToNext())
        }
        close()
        return list.toList()
    }
}

package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Climb
import com.galvira.auroraboard.model.Wall

/**
 * The first of sqliteSynthesizeWallsToDisplay, or null when no wall can show the climb.
 */
fun sqliteSynthesizeWallToDisplay(sqliteDatabase: SQLiteDatabase, climb: Climb, userId: Int): Wall? {
    return sqliteSynthesizeWallsToDisplay(sqliteDatabase, climb, userId).firstOrNull()
}

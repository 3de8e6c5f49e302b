package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Wall

/**
 * Saves one wall and its set links, as sqliteSaveWalls does for a list.
 */
fun sqliteSaveWall(sqliteDatabase: SQLiteDatabase, wall: Wall) {
    sqliteSaveWalls(sqliteDatabase, listOf(wall))
}

package com.galvira.auroraboard.service

import android.database.sqlite.SQLiteDatabase

/**
 * The database AllServices was initialised with, for the server-event handlers.
 */
internal fun getSqliteDatabase(allServices: AllServices): SQLiteDatabase = allServices._sqliteDatabase

/*
 * Fetches hold sets by id with one IN query whose placeholders are built from the collection, one
 * per id.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.HoldSet

/**
 * The sets with the given ids, ordered by id (the returned set keeps that order).
 */
fun sqliteReadHoldSets(sqliteDatabase: SQLiteDatabase, holdSetIds: Collection<Int>): Set<HoldSet> {
    // Repeated ids add repeated placeholders, but each sets row still matches once; ids with no
    // row are simply absent from the result.
    val query: String = """
        SELECT id, name, hsm
          FROM sets
         WHERE id IN (${holdSetIds.joinToString(", ") { "?" }})
         ORDER BY id ASC
    """.trimIndent()

    with(sqliteDatabase.rawQuery(query, holdSetIds.map { it.toString() }.toTypedArray())) {
        val set = linkedSetOf<HoldSet>()
        if (moveToFirst()) {
            do {
                set.add(HoldSet(
                    id = getInt(0),
                    name = getString(1),
                    hsm = getInt(2),
                ))
            } while (moveToNext())
        }
        close()
        return set
    }
}

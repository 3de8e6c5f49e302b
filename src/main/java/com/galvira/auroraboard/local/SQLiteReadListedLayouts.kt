/*
 * Lists every listed layout, in id order, as Layout values.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Layout

fun sqliteReadListedLayouts(sqliteDatabase: SQLiteDatabase): List<Layout> {
    val query: String = """
        SELECT id, product_id, name, is_mirrored
          FROM layouts
         WHERE is_listed = 1
         ORDER BY id ASC
    """.trimIndent()

    with(sqliteDatabase.rawQuery(query, arrayOf())) {
        val list = mutableListOf<Layout>()
        // An empty table, or one with no listed layout, gives an empty list.
        if (moveToFirst()) {
            do {
                // is_listed is not selected: the WHERE clause passes only rows where it is 1, so
                // isListed is fixed to true.
                list.add(Layout(
                    id = getInt(0),
                    productId = getInt(1),
                    name = getString(2),
                    isMirrored = getInt(3) != 0,
                    isListed = true,
                ))
            } while (moveToNext())
        }
        close()
        return list.toList()
    }
}

/*
 * Collects the non-null image filenames of two catalogue tables into one list.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

/**
 * Every board and hold-set image the catalogue names, each once.
 */
fun sqliteReadImageFilenames(sqliteDatabase: SQLiteDatabase): List<String> {
    // UNION removes duplicates within and across both tables and gives no guaranteed order. The IS
    // NOT NULL filters mean getString below never yields null.
    val query: String = """
        SELECT image_filename FROM product_sizes WHERE image_filename IS NOT NULL
        UNION
        SELECT image_filename FROM product_sizes_layouts_sets WHERE image_filename IS NOT NULL
    """.trimIndent()

    with(sqliteDatabase.rawQuery(query, arrayOf())) {
        val list = mutableListOf<String>()
        if (moveToFirst()) {
            do {
                list.add(getString(0))
            } while (moveToNext())
        }
        close()
        return list.toList()
    }
}

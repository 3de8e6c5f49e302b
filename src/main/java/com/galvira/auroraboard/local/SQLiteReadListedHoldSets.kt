package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.HoldSet

/**
 * The sets listed for this product size and layout, ordered by id.
 */
fun sqliteReadListedHoldSets(sqliteDatabase: SQLiteDatabase, productSizeId: Int, layoutId: Int): List<HoldSet> {
    // DISTINCT: a set may have more than one image row for the same product size and layout.
    val query: String = """
        SELECT DISTINCT sets.id, sets.name, sets.hsm
          FROM sets
          JOIN product_sizes_layouts_sets ON product_sizes_layouts_sets.set_id = sets.id
         WHERE product_sizes_layouts_sets.product_size_id = ?
           AND product_sizes_layouts_sets.layout_id = ?
           AND product_sizes_layouts_sets.is_listed = 1
         ORDER BY sets.id ASC
    """.trimIndent()

    with(sqliteDatabase.rawQuery(query, arrayOf(productSizeId.toString(), layoutId.toString()))) {
        val list = mutableListOf<HoldSet>()
        if (moveToFirst()) {
            do {
                list.add(HoldSet(
                    id = getInt(0),
                    name = getString(1),
                    hsm = getInt(2),
                ))
            } while (moveToNext())
        }
        close()
        return list.toList()
    }
}

package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Setter
import com.galvira.auroraboard.model.Wall

/**
 * Each setter of climbs the wall can show, with their count of such climbs, in no set order.
 * "Can show" is the climb list's rule: same layout, hsm a subset of the wall's, edges strictly
 * inside the product size (when it is found). Drafts are left out; listed keeps listed climbs only.
 */
fun sqliteReadSetters(sqliteDatabase: SQLiteDatabase, wall: Wall, listed: Boolean): List<Setter> {
    val selectBuilder = SQLSelectBuilder()
    selectBuilder.appendColumn(SQLClause("climbs.setter_username"))
    selectBuilder.appendColumn(SQLClause("count(*)"))
    selectBuilder.appendFrom(SQLClause(" climbs "))

    val productSize = sqliteReadProductSize(sqliteDatabase, wall.productSizeId)
    if (productSize != null) {
        selectBuilder.appendWhere(SQLClause(" (? < climbs.edge_left) ", listOf(productSize.edgeLeft.toString())))
        selectBuilder.appendWhere(SQLClause(" (climbs.edge_right < ?) ", listOf(productSize.edgeRight.toString())))
        selectBuilder.appendWhere(SQLClause(" (? < climbs.edge_bottom) ", listOf(productSize.edgeBottom.toString())))
        selectBuilder.appendWhere(SQLClause(" (climbs.edge_top < ?) ", listOf(productSize.edgeTop.toString())))
    }
    selectBuilder.appendWhere(SQLClause(" (climbs.layout_id = ?) ", listOf(wall.layoutId.toString())))
    selectBuilder.appendWhere(SQLClause(" ((climbs.hsm & ?) = climbs.hsm) ", listOf(wall.hsm.toString())))
    selectBuilder.appendWhere(SQLClause(" climbs.is_draft = 0 "))
    if (listed) {
        selectBuilder.appendWhere(SQLClause(" climbs.is_listed = 1 "))
    }
    selectBuilder.appendGroupBy(SQLClause("climbs.setter_username"))

    val cursor = sqliteDatabase.rawQuery(selectBuilder.getSQL(), selectBuilder.getValues().toTypedArray())
    val setters = mutableListOf<Setter>()
    if (cursor.moveToFirst()) {
        do {
            setters.add(Setter(username = cursor.getString(0), countOfClimbs = cursor.getInt(1)))
        } while (cursor.moveToNext())
    }
    cursor.close()

    return setters
}

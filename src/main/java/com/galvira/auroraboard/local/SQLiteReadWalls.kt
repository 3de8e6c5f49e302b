/*
 * Builds and runs SELECT queries over the local walls table and turns each result row into a Wall.
 * Every query starts from buildSelectWallsFromAndWhere, which left-joins walls_sets and groups by
 * walls.uuid so each wall gives one row. A public reader then adds its own conditions and
 * ordering. selectWallsHelper appends the fixed column list last, runs the query and maps the
 * cursor. Because the helper appends columns to the builder it receives, each builder should be
 * run only once.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Wall

/* <READ> LOCAL */
fun sqliteReadWall(sqliteDatabase: SQLiteDatabase, wallUUID: String) : Wall? {
    // Returns the first matching wall, or null when none matches; grouping by walls.uuid means one
    // UUID yields at most one row.
    val sqlSelectBuilder = buildSelectWallsFromAndWhere()

    val wallUUIDClause = " walls.uuid = ? "
    sqlSelectBuilder.appendWhere(SQLClause(wallUUIDClause, listOf(wallUUID)))

    val walls = selectWallsHelper(sqliteDatabase, sqlSelectBuilder)
    return if (walls.size > 0) walls[0]
    else null
}

fun sqliteReadListedWalls(sqliteDatabase: SQLiteDatabase, userId: Int) : List<Wall> {
    val sqlSelectBuilder = buildSelectWallsFromAndWhere()
    // The left join together with the IS NULL condition below keeps only walls that have no row in
    // wall_expungements, so expunged walls are left out.
    val wallExpungementsFromClause = " LEFT JOIN wall_expungements ON walls.uuid = wall_expungements.wall_uuid "
    sqlSelectBuilder.appendFrom(SQLClause(wallExpungementsFromClause))

    val wallNotExpungedWhereClause = " wall_expungements.wall_uuid IS NULL "
    sqlSelectBuilder.appendWhere(SQLClause(wallNotExpungedWhereClause))

    val wallIsUserWhereClause = " walls.user_id = ? "
    sqlSelectBuilder.appendWhere(SQLClause(wallIsUserWhereClause, listOf(userId.toString())))

    val orderAscByNameClause = " walls.name ASC "
    sqlSelectBuilder.appendOrderBy(SQLClause(orderAscByNameClause))

    return selectWallsHelper(sqliteDatabase, sqlSelectBuilder)
}
/* </READ> LOCAL */

/* <READ> SYNCING */
fun sqliteReadWallsForSync(sqliteDatabase: SQLiteDatabase, userId: Int) : List<Wall> {
    val sqlSelectBuilder = buildSelectWallsFromAndWhere()

    // Selects only this user's walls that have no created_at value and no rejection_reason_code.
    val wallNotSyncedClause = " walls.created_at IS NULL "
    sqlSelectBuilder.appendWhere(SQLClause(wallNotSyncedClause))

    val wallRejectionNullClause = " walls.rejection_reason_code IS NULL "
    sqlSelectBuilder.appendWhere(SQLClause(wallRejectionNullClause))

    val wallIsUserClause = " walls.user_id = ? "
    sqlSelectBuilder.appendWhere(SQLClause(wallIsUserClause, listOf(userId.toString())))

    return selectWallsHelper(sqliteDatabase, sqlSelectBuilder)
}
/* </READ> SYNCING */

private fun buildSelectWallsFromAndWhere(): SQLSelectBuilder {
    val sqlSelectBuilder = SQLSelectBuilder()
    val wallsFromClause = " walls "
    sqlSelectBuilder.appendFrom(SQLClause(wallsFromClause))
    val wallsSetsFromClause = " LEFT JOIN walls_sets ON walls.uuid = walls_sets.wall_uuid "
    sqlSelectBuilder.appendFrom(SQLClause(wallsSetsFromClause))
    // Grouping collapses the one-row-per-set output of the walls_sets join back to one row per
    // wall, which the group_concat column in selectWallsHelper relies on.
    val groupByClause = "walls.uuid"
    sqlSelectBuilder.appendGroupBy(SQLClause(groupByClause))
    return sqlSelectBuilder
}

private fun selectWallsHelper(sqliteDatabase: SQLiteDatabase, sqlSelectBuilder: SQLSelectBuilder): List<Wall> {
    // The order of these columns fixes the cursor indices read below: uuid is 0, user_id is 1, and
    // so on through rejection_reason_code at 11, with the concatenated set IDs at 12. Adding or
    // reordering a column means updating every index.
    sqlSelectBuilder.appendColumn(SQLClause("walls.uuid"))
    sqlSelectBuilder.appendColumn(SQLClause("walls.user_id"))
    sqlSelectBuilder.appendColumn(SQLClause("walls.name"))
    sqlSelectBuilder.appendColumn(SQLClause("walls.product_id"))
    sqlSelectBuilder.appendColumn(SQLClause("walls.is_adjustable"))
    sqlSelectBuilder.appendColumn(SQLClause("walls.angle"))
    sqlSelectBuilder.appendColumn(SQLClause("walls.layout_id"))
    sqlSelectBuilder.appendColumn(SQLClause("walls.product_size_id"))
    sqlSelectBuilder.appendColumn(SQLClause("walls.hsm"))
    sqlSelectBuilder.appendColumn(SQLClause("walls.serial_number"))
    sqlSelectBuilder.appendColumn(SQLClause("walls.created_at"))
    sqlSelectBuilder.appendColumn(SQLClause("walls.rejection_reason_code"))
    sqlSelectBuilder.appendColumn(SQLClause("group_concat(walls_sets.set_id)"))

    val cursor = sqliteDatabase.rawQuery(
        sqlSelectBuilder.getSQL(),
        sqlSelectBuilder.getValues().toTypedArray()
    )

    val walls = mutableListOf<Wall>()
    // For each row, a NULL group_concat (a wall with no joined sets) becomes an empty set, and a
    // value like "3,7" becomes setOf(3, 7).
    if (cursor.moveToFirst()) {
        do {
            // Column 12 holds the comma-separated set IDs produced by group_concat
            val setIDs = if (cursor.isNull(12)) setOf<Int>()
            else cursor.getString(12).split(",").map { it.toInt() }.toSet()
            // is_adjustable is stored as an integer and only 1 maps to true; serial_number,
            // created_at and rejection_reason_code may be NULL and stay null.
            val wall = Wall(
                cursor.getString(0),
                cursor.getInt(1),
                cursor.getString(2),
                cursor.getInt(3),
                cursor.getInt(4) == 1,
                cursor.getInt(5),
                cursor.getInt(6),
                cursor.getInt(7),
                cursor.getInt(8),
                if (cursor.isNull(9)) null else cursor.getString(9),
                if (cursor.isNull(10)) null else cursor.getString(10),
                if (cursor.isNull(11)) null else cursor.getInt(11),
                setIDs
            )
            walls.add(wall)
        } while (cursor.moveToNext())
    }
    cursor.close()

    return walls
}

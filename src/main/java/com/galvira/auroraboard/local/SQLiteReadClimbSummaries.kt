/*
 * Builds and runs SQLite queries that list, count or look up climb summaries for one wall at one
 * angle. buildSelectClimbsFromAndWhere turns the many filter arguments into FROM joins and WHERE
 * conditions on an SQLSelectBuilder. sqliteReadClimbSummaries then adds ORDER BY, LIMIT and
 * OFFSET, while sqliteReadClimbsCount adds a single count(*) column instead.
 * selectClimbSummariesHelper appends the eleven climb columns, runs the raw query and maps each
 * row to a ClimbSummary. Each SQLClause carries the values for its own ? placeholders, so a
 * clause's text and its value list must stay matched in count and order.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.ClimbSummary
import com.galvira.auroraboard.model.ProductSize
import com.galvira.auroraboard.model.Wall

/**
 * Returns a builder that has joins and conditions but no columns, ordering or paging. Callers add
 * those before calling getSQL. Every condition is appended separately, so the filters combine with
 * AND.
 */
private fun buildSelectClimbsFromAndWhere(
    sqliteDatabase: SQLiteDatabase,
    userID: Int,
    wall: Wall,
    angle: Int,
    listed: Boolean,
    climbName: String?,
    setterName: String?,
    difficultyMin: Int?,
    difficultyMax: Int?,
    includeBoulders: Boolean,
    includeRoutes: Boolean,
    includeEstablisheds: Boolean,
    includeProjects: Boolean,
    includeDrafts: Boolean,
    includeClimbedClimbs: Boolean,
    includeAttemptedClimbs: Boolean,
    includeUnattemptedClimbs: Boolean,
    requireLike: Boolean,
    includeBlocked: Boolean,
    requireBetaLinks: Boolean,
    requireTall: Boolean,
    requireBenchmark: Boolean,
    anyOfCircuitUUIDs: List<String>,
    allOfCircuitUUIDs: List<String>,
    noneOfCircuitUUIDs: List<String>,
    displayBids: Boolean
): SQLSelectBuilder {

    val selectBuilder = SQLSelectBuilder()

    selectBuilder.appendFrom(SQLClause(" climbs "))
    // Left join, so climbs without a cache row are kept. The sort orders read climb_cache_fields
    // columns as a fallback after the per-angle stats.
    selectBuilder.appendFrom(SQLClause(" LEFT OUTER JOIN climb_cache_fields ON climbs.uuid = climb_cache_fields.climb_uuid "))

    // Where conditions for the product size edges and requireTall
    val productSize: ProductSize? = sqliteReadProductSize(sqliteDatabase, wall.productSizeId)
    // If the wall's product size is not found, no edge bounds are applied and requireTall has no
    // effect.
    if (productSize != null) {
        // The comparisons are strict, so a climb must lie inside the product edges. A climb whose
        // edge_left equals the product's edgeLeft is excluded.
        selectBuilder.appendWhere(SQLClause(" (? < climbs.edge_left) ", listOf(productSize.edgeLeft.toString())))
        selectBuilder.appendWhere(SQLClause(" (climbs.edge_right < ?) ", listOf(productSize.edgeRight.toString())))
        selectBuilder.appendWhere(SQLClause(" (? < climbs.edge_bottom) ", listOf(productSize.edgeBottom.toString())))
        selectBuilder.appendWhere(SQLClause(" (climbs.edge_top < ?) ", listOf(productSize.edgeTop.toString())))
        if (requireTall) {
            // The bound value is passed as text, and the left side is an expression with no column
            // affinity, so "+ 0" makes SQLite compare it as a number. Example: edgeBottom 0 and
            // edgeTop 152 give a threshold of 140, which keeps climbs spanning at least 140.
            selectBuilder.appendWhere(SQLClause(" ((climbs.edge_top - climbs.edge_bottom) >= (? + 0)) ", listOf((productSize.edgeTop - productSize.edgeBottom - 12).toString())))
        }
    }

    // Additional Where conditions
    selectBuilder.appendWhere(SQLClause(" (climbs.layout_id = ?) ", listOf(wall.layoutId.toString())))
    // Keeps a climb only if its hsm bits are a subset of the wall's bits. Example: with wall hsm
    // 7, a climb hsm of 5 passes because 5 & 7 = 5, while 8 fails because 8 & 7 = 0.
    selectBuilder.appendWhere(SQLClause(" ((climbs.hsm & ?) = climbs.hsm) ", listOf(wall.hsm.toString())))

    // Left join with specific angle stats
    selectBuilder.appendFrom(
        SQLClause(" LEFT OUTER JOIN (SELECT * FROM climb_stats WHERE angle = ?) AS angle_climb_stats ON climbs.uuid = angle_climb_stats.climb_uuid ",
        listOf(angle.toString()))
    )

    // Where conditions for listed, climbName, setterName
    if (listed) {
        selectBuilder.appendWhere(SQLClause(" climbs.is_listed = 1 "))
    }
    if (climbName != null) {
        // Substring match: the name is wrapped in % on both sides.
        selectBuilder.appendWhere(SQLClause(" climbs.name LIKE ? ", listOf("%$climbName%")))
    }
    if (setterName != null) {
        // Exact match on the setter's username, not on the id.
        selectBuilder.appendWhere(SQLClause(" climbs.setter_username = ? ", listOf(setterName)))
    }

    // Where conditions for difficultyMin and difficultyMax
    if (difficultyMin != null) {
        // angle_climb_stats comes from the left join on stats at the requested angle. Climbs with
        // no stats at that angle have a NULL difficulty and pass both bounds. The half-grade
        // margins cover every difficulty that rounds into range: a min of 10 gives >= 9.5 and a
        // max of 12 gives < 12.5.
        selectBuilder.appendWhere(SQLClause(" ((angle_climb_stats.display_difficulty IS NULL) OR (angle_climb_stats.display_difficulty >= ?)) ", listOf((difficultyMin - 0.5).toString())))
    }
    if (difficultyMax != null) {
        selectBuilder.appendWhere(SQLClause(" ((angle_climb_stats.display_difficulty IS NULL) OR (angle_climb_stats.display_difficulty < ?)) ", listOf((difficultyMax + 0.5).toString())))
    }

    // Where conditions for includeBoulders and includeRoutes
    if (includeBoulders && !includeRoutes) {
        // A single frame counts as a boulder and more than one frame counts as a route. When both
        // flags are set, no frame condition is added.
        selectBuilder.appendWhere(SQLClause(" (climbs.frames_count = 1) "))
    } else if (!includeBoulders && includeRoutes) {
        selectBuilder.appendWhere(SQLClause(" (climbs.frames_count > 1) "))
    } else if (!includeBoulders && !includeRoutes) {
        // Neither flag is set, so the always-false condition makes the query return nothing.
        selectBuilder.appendWhere(SQLClause(" (0 = 1) "))
    }

    // Where conditions for includeEstablisheds, includeProjects, includeDrafts
    if (!includeEstablisheds && !includeProjects && !includeDrafts) {
        // The always-false condition makes the query return nothing. It also stops the else branch
        // from joining zero conditions into an empty "()".
        selectBuilder.appendWhere(SQLClause(" (0 = 1) "))
    } else {
        val conditions = mutableListOf<String>()
        // Holds only the userID for the drafts placeholder, so its length matches the number of ?
        // in the joined conditions.
        val values = mutableListOf<String>()

        if (includeEstablisheds) {
            // Established here means the climb has a display difficulty at this angle.
            conditions.add(" (angle_climb_stats.display_difficulty IS NOT NULL) ")
        }

        if (includeProjects) {
            // A project has no difficulty at this angle and is not a draft.
            conditions.add(" ((angle_climb_stats.display_difficulty IS NULL) AND (climbs.is_draft = 0)) ")
        }

        if (includeDrafts) {
            // Only the current user's own drafts are matched.
            conditions.add(" ((climbs.is_draft = 1) AND (climbs.setter_id = ?)) ")
            values.add(userID.toString())
        }

        // Wraps each condition in parentheses and joins them with OR. Example: establisheds plus
        // drafts give "(IS NOT NULL) OR (draft AND setter_id = ?)" with the values [userID].
        selectBuilder.appendWhere(SQLClause(" (${conditions.map { " ($it) "}.joinToString(" OR ")}) ", values))
    }

    // Where conditions for includeClimbedClimbs, includeAttemptedClimbs, includeUnattemptedClimbs
    if (!includeClimbedClimbs || !includeAttemptedClimbs || !includeUnattemptedClimbs) {
        // The block is skipped entirely when all three are included. Attempted climbs count only
        // when displayBids is true, so if attempted is the only flag and bids are hidden, nothing
        // matches.
        if (!includeClimbedClimbs && !(displayBids && includeAttemptedClimbs) && !includeUnattemptedClimbs) {
            selectBuilder.appendWhere(SQLClause(" (0 = 1) "))
        } else {
            // DISTINCT gives at most one row per climb, so these left joins never multiply climb
            // rows. Ascents are split by is_mirror so mirrored layouts can check each side
            // separately.
            selectBuilder.appendFrom(
                SQLClause(" LEFT OUTER JOIN (SELECT DISTINCT climb_uuid FROM ascents WHERE user_id = ? AND angle = ? AND is_mirror = 0) AS regular_ascents ON climbs.uuid = regular_ascents.climb_uuid ",
                listOf(userID.toString(), angle.toString()))
            )
            selectBuilder.appendFrom(
                SQLClause(" LEFT OUTER JOIN (SELECT DISTINCT climb_uuid FROM ascents WHERE user_id = ? AND angle = ? AND is_mirror = 1) AS mirror_ascents ON climbs.uuid = mirror_ascents.climb_uuid ",
                listOf(userID.toString(), angle.toString()))
            )
            // Bids are joined the same way as ascents, per user, angle and mirror side.
            selectBuilder.appendFrom(
                SQLClause(" LEFT OUTER JOIN (SELECT DISTINCT climb_uuid FROM bids WHERE user_id = ? AND angle = ? AND is_mirror = 0) AS regular_bids ON climbs.uuid = regular_bids.climb_uuid ",
                listOf(userID.toString(), angle.toString()))
            )
            selectBuilder.appendFrom(
                SQLClause(" LEFT OUTER JOIN (SELECT DISTINCT climb_uuid FROM bids WHERE user_id = ? AND angle = ? AND is_mirror = 1) AS mirror_bids ON climbs.uuid = mirror_bids.climb_uuid ",
                listOf(userID.toString(), angle.toString()))
            )
            // An inner join, so a climb whose layout_id has no layouts row drops out when this
            // block runs.
            selectBuilder.appendFrom(
                SQLClause(" INNER JOIN layouts ON climbs.layout_id = layouts.id ")
            )

            val conditions = mutableListOf<String>()

            if (includeClimbedClimbs) {
                // Climbed means: on a non-mirrored layout, a regular ascent exists; on a mirrored
                // layout, both a regular and a mirror ascent exist.
                conditions.add("(((layouts.is_mirrored = 0) AND (regular_ascents.climb_uuid IS NOT NULL)) OR ((layouts.is_mirrored = 1) AND ((regular_ascents.climb_uuid IS NOT NULL) AND (mirror_ascents.climb_uuid IS NOT NULL))))")
            }

            if (displayBids && includeAttemptedClimbs) {
                // Attempted means a bid without an ascent. On a mirrored layout, that state on
                // either side is enough.
                conditions.add("(((layouts.is_mirrored = 0) AND (regular_ascents.climb_uuid IS NULL) AND (regular_bids.climb_uuid IS NOT NULL)) OR ((layouts.is_mirrored = 1) AND (((regular_ascents.climb_uuid IS NULL) AND (regular_bids.climb_uuid IS NOT NULL)) OR ((mirror_ascents.climb_uuid IS NULL) AND (mirror_bids.climb_uuid IS NOT NULL)))))")
            }

            if (includeUnattemptedClimbs) {
                // Unattempted means neither an ascent nor a bid. On a mirrored layout, one
                // untouched side is enough, so a climb sent only normally still matches.
                conditions.add("(((layouts.is_mirrored = 0) AND (regular_ascents.climb_uuid IS NULL) AND (regular_bids.climb_uuid IS NULL)) OR ((layouts.is_mirrored = 1) AND (((regular_ascents.climb_uuid IS NULL) AND (regular_bids.climb_uuid IS NULL)) OR ((mirror_ascents.climb_uuid IS NULL) AND (mirror_bids.climb_uuid IS NULL)))))")
            }

            // Joins the chosen states with OR, so selecting climbed and unattempted returns both
            // groups.
            if (conditions.size > 0) {
                val formattedConditions = conditions.joinToString(" OR ")
                selectBuilder.appendWhere(SQLClause(" ( ${formattedConditions} ) "))
            } else {
                selectBuilder.appendWhere(SQLClause(" (0 = 1) "))
            }
        }
    }

    // requireLike
    if (requireLike) {
        // Left join with the "~flag" tags for likes
        selectBuilder.appendFrom(
            SQLClause(" LEFT OUTER JOIN (SELECT entity_uuid FROM tags WHERE name = \"~flag\" AND user_id = ? AND is_listed = 1) AS liked_entities ON climbs.uuid = liked_entities.entity_uuid ",
            listOf(userID.toString()))
        )
        // Keeps only climbs the user has tagged with a listed "~flag" tag.
        selectBuilder.appendWhere(SQLClause(" liked_entities.entity_uuid IS NOT NULL "))
    }

    // includeBlocked
    if (!includeBlocked) {
        // Left join with the "~block" tags for blocked entities
        selectBuilder.appendFrom(
            SQLClause(" LEFT OUTER JOIN (SELECT entity_uuid FROM tags WHERE name = \"~block\" AND user_id = ? AND is_listed = 1) AS blocked_entities ON climbs.uuid = blocked_entities.entity_uuid ",
            listOf(userID.toString()))
        )
        // Drops climbs the user has tagged with a listed "~block" tag. This is the usual left-join
        // anti-join pattern.
        selectBuilder.appendWhere(SQLClause(" blocked_entities.entity_uuid IS NULL "))
    }

    // requireBetaLinks
    if (requireBetaLinks) {
        selectBuilder.appendFrom(
            SQLClause(" LEFT OUTER JOIN (SELECT DISTINCT climb_uuid FROM beta_links) AS beta_link_climbs ON climbs.uuid = beta_link_climbs.climb_uuid ")
        )
        // Beta links are not filtered by user, so a link from anyone qualifies.
        selectBuilder.appendWhere(SQLClause(" beta_link_climbs.climb_uuid IS NOT NULL "))
    }

    // requireBenchmark
    if (requireBenchmark) {
        // Requires benchmark data at the requested angle, not at any angle.
        selectBuilder.appendWhere(SQLClause(" (angle_climb_stats.benchmark_difficulty IS NOT NULL) "))
    }

    // anyOfCircuitUUIDs, allOfCircuitUUIDs, noneOfCircuitUUIDs
    if (anyOfCircuitUUIDs.size > 0) {
        // Create placeholders for the IN clause
        val placeholders = anyOfCircuitUUIDs.map { "?" }.joinToString(",")

        // Inner join to filter climbs that belong to any of the circuits in the list
        selectBuilder.appendFrom(
            SQLClause(" INNER JOIN (SELECT DISTINCT circuits_climbs.climb_uuid FROM circuits_climbs INNER JOIN circuits ON circuits_climbs.circuit_uuid = circuits.uuid WHERE circuits.user_id = ? AND circuits.uuid IN (${placeholders})) AS any_of_circuit_climbs ON climbs.uuid = any_of_circuit_climbs.climb_uuid ",
            listOf(userID.toString()) + anyOfCircuitUUIDs)
        )
    }

    // One inner join per circuit, so a climb survives only if it belongs to every listed circuit
    // owned by the user. An empty list adds no joins.
    if (allOfCircuitUUIDs.size > 0) {
        // Each circuit gets its own numbered join alias
        for ((index, circuitUUID) in allOfCircuitUUIDs.withIndex()) {
            // The index makes each alias unique. Example: two UUIDs give allofcircuitclimbs0 and
            // allofcircuitclimbs1.
            val alias = "allofcircuitclimbs" + index
            // Inner join to filter climbs that belong to this circuit in the list
            selectBuilder.appendFrom(
                SQLClause(" INNER JOIN (SELECT circuits_climbs.climb_uuid FROM circuits_climbs INNER JOIN circuits ON circuits_climbs.circuit_uuid = circuits.uuid WHERE circuits.user_id = ? and circuits.uuid = ?) AS ${alias} ON climbs.uuid = ${alias}.climb_uuid ",
                listOf(userID.toString(), circuitUUID))
            )
        }
    }

    // The excluded circuits are gathered into one left join. Its values are the userID followed by
    // the UUIDs, matching the order of the placeholders.
    if (noneOfCircuitUUIDs.size > 0) {
        // Create placeholders for the IN clause
        val placeholders = noneOfCircuitUUIDs.map { "?" }.joinToString(",")

        // Left join with the climbs of the excluded circuits, keeping only climbs without a match
        selectBuilder.appendFrom(
            SQLClause(" LEFT OUTER JOIN (SELECT DISTINCT circuits_climbs.climb_uuid FROM circuits_climbs INNER JOIN circuits ON circuits_climbs.circuit_uuid = circuits.uuid WHERE circuits.user_id = ? AND circuits.uuid IN (${placeholders})) AS none_of_circuit_climbs ON climbs.uuid = none_of_circuit_climbs.climb_uuid ",
            listOf(userID.toString()) + noneOfCircuitUUIDs)
        )
        // Keeps only climbs with no match in any excluded circuit.
        selectBuilder.appendWhere(SQLClause(" none_of_circuit_climbs.climb_uuid IS NULL "))
    }

    return selectBuilder
}

/**
 * Appends the eleven columns in a fixed order, and the cursor reads them back by position 0
 * through 10. Reordering or inserting a column means updating both places. The builder passed in
 * is modified.
 */
private fun selectClimbSummariesHelper(
    sqliteDatabase: SQLiteDatabase,
    selectBuilder: SQLSelectBuilder
): List<ClimbSummary> {

    // Select
    selectBuilder.appendColumn(SQLClause("climbs.uuid"))
    selectBuilder.appendColumn(SQLClause("climbs.layout_id"))
    selectBuilder.appendColumn(SQLClause("climbs.setter_id"))
    selectBuilder.appendColumn(SQLClause("climbs.setter_username"))
    selectBuilder.appendColumn(SQLClause("climbs.name"))
    selectBuilder.appendColumn(SQLClause("climbs.description"))
    selectBuilder.appendColumn(SQLClause("climbs.frames_count"))
    selectBuilder.appendColumn(SQLClause("climbs.frames_pace"))
    selectBuilder.appendColumn(SQLClause("climbs.is_draft"))
    selectBuilder.appendColumn(SQLClause("climbs.is_listed"))
    selectBuilder.appendColumn(SQLClause("climbs.created_at"))

    // Must run after all columns, joins and conditions are appended, because the SQL is built from
    // the builder's state at this point.
    val selectSQL = selectBuilder.getSQL()
    val whereValues = selectBuilder.getValues()

    // rawQuery binds every value as a string. Numeric comparisons therefore rely on SQLite's type
    // conversion.
    val cursor = sqliteDatabase.rawQuery(selectSQL, whereValues.toTypedArray())
    val climbSummaries = mutableListOf<ClimbSummary>()

    // An empty result leaves moveToFirst false, so the method returns an empty list.
    if (cursor.moveToFirst()) {
        do {
            val uuid = cursor.getString(0)
            val layoutId = cursor.getInt(1)
            val setterId = cursor.getInt(2)
            val setterUsername = cursor.getString(3)
            val name = cursor.getString(4)
            val description = cursor.getString(5)
            val framesCount = cursor.getInt(6)
            val framesPace = cursor.getInt(7)
            // Any stored text other than "0", such as "1", counts as true.
            val isDraft = cursor.getString(8) != "0"
            val isListed = cursor.getString(9) != "0"
            val createdAt = cursor.getString(10)

            val climbSummary = ClimbSummary(
                uuid,
                layoutId,
                setterId,
                setterUsername,
                name,
                description,
                framesCount,
                framesPace,
                isDraft,
                isListed,
                createdAt
            )

            climbSummaries.add(climbSummary)
        } while (cursor.moveToNext())
    }

    // Closed only after all rows have been copied into ClimbSummary objects.
    cursor.close()
    return climbSummaries
}

/**
 * Looks up one climb by uuid with no wall, angle or tag filters. Returns the first row, or null if
 * no climb has that uuid.
 */
fun sqliteReadClimbSummary(
    sqliteDatabase: SQLiteDatabase,
    uuid: String
): ClimbSummary? {
    // Initialize a new select builder
    val selectBuilder = SQLSelectBuilder()

    // No extra joins are needed, because the helper selects only columns from climbs.
    selectBuilder.appendFrom(SQLClause(" climbs "))

    selectBuilder.appendWhere(SQLClause(" climbs.uuid = ? ", listOf(uuid)))

    val climbSummaries = selectClimbSummariesHelper(sqliteDatabase, selectBuilder)
    if (climbSummaries.size > 0) {
        return climbSummaries[0]
    } else {
        return null
    }
}

/**
 * Same filters as sqliteReadClimbsCount, so a page from here and the total from there describe the
 * same set of climbs.
 */
fun sqliteReadClimbSummaries(
    sqliteDatabase: SQLiteDatabase,
    userID: Int,
    wall: Wall,
    angle: Int,
    listed: Boolean,
    climbName: String?,
    setterName: String?,
    difficultyMin: Int?,
    difficultyMax: Int?,
    includeBoulders: Boolean,
    includeRoutes: Boolean,
    includeEstablisheds: Boolean,
    includeProjects: Boolean,
    includeDrafts: Boolean,
    includeClimbedClimbs: Boolean,
    includeAttemptedClimbs: Boolean,
    includeUnattemptedClimbs: Boolean,
    requireLike: Boolean,
    includeBlocked: Boolean,
    requireBetaLinks: Boolean,
    requireTall: Boolean,
    requireBenchmark: Boolean,
    anyOfCircuitUUIDs: List<String>,
    allOfCircuitUUIDs: List<String>,
    noneOfCircuitUUIDs: List<String>,
    sort: String,
    limit: Int,
    offset: Int,
    displayBids: Boolean
): List<ClimbSummary> {
    // Initialize a new select builder
    val selectBuilder = buildSelectClimbsFromAndWhere(
        sqliteDatabase,
        userID,
        wall,
        angle,
        listed,
        climbName,
        setterName,
        difficultyMin,
        difficultyMax,
        includeBoulders,
        includeRoutes,
        includeEstablisheds,
        includeProjects,
        includeDrafts,
        includeClimbedClimbs,
        includeAttemptedClimbs,
        includeUnattemptedClimbs,
        requireLike,
        includeBlocked,
        requireBetaLinks,
        requireTall,
        requireBenchmark,
        anyOfCircuitUUIDs,
        allOfCircuitUUIDs,
        noneOfCircuitUUIDs,
        displayBids)

    // Appending order by clause based on sort parameter
    if (sort == "newest") {
        // The sort names are compared exactly, so an unknown string falls through to the final
        // quality order.
        selectBuilder.appendOrderBy(SQLClause(" climbs.created_at DESC "))
    } else if (sort == "oldest") {
        selectBuilder.appendOrderBy(SQLClause(" climbs.created_at ASC "))
    } else if (sort == "easiest") {
        // "IS NULL ASC" evaluates to 0 for rated climbs, so climbs without a difficulty come last.
        // Rounding groups climbs by whole grade, so quality and then repeat count decide the order
        // within a grade. The cache fields apply only when the per-angle stats tie.
        selectBuilder.appendOrderBy(SQLClause(
        """
angle_climb_stats.display_difficulty IS NULL ASC,
round(angle_climb_stats.display_difficulty) ASC,
round(angle_climb_stats.quality_average) DESC,
angle_climb_stats.ascensionist_count DESC,
climb_cache_fields.display_difficulty IS NULL ASC,
round(climb_cache_fields.display_difficulty) ASC,
round(climb_cache_fields.quality_average) DESC,
climb_cache_fields.ascensionist_count DESC,
 climbs.created_at DESC 
"""))
    } else if (sort == "hardest") {
        // No "IS NULL" term is needed here. SQLite sorts NULLs last in DESC order, so unrated
        // climbs already end up at the bottom.
        selectBuilder.appendOrderBy(SQLClause(
        """
round(angle_climb_stats.display_difficulty) DESC,
round(angle_climb_stats.quality_average) DESC,
angle_climb_stats.ascensionist_count DESC,
round(climb_cache_fields.display_difficulty) DESC,
round(climb_cache_fields.quality_average) DESC,
climb_cache_fields.ascensionist_count DESC,
 climbs.created_at DESC 
"""))
    } else if (sort == "most_repeats") {
        // NULL repeat counts fall to the end because the order is DESC.
        selectBuilder.appendOrderBy(SQLClause(
        """
angle_climb_stats.ascensionist_count DESC,
round(angle_climb_stats.quality_average) DESC,
climb_cache_fields.ascensionist_count DESC,
round(climb_cache_fields.quality_average) DESC,
 climbs.created_at DESC 
"""))
    } else if (sort == "least_repeats") {
        // ASC alone would put NULL counts first, so the "IS NULL ASC" term pushes climbs without
        // stats to the end.
        selectBuilder.appendOrderBy(SQLClause(
        """
angle_climb_stats.ascensionist_count IS NULL ASC,
angle_climb_stats.ascensionist_count ASC,
round(angle_climb_stats.quality_average) DESC,
climb_cache_fields.ascensionist_count IS NULL ASC,
climb_cache_fields.ascensionist_count ASC,
round(climb_cache_fields.quality_average) DESC,
 climbs.created_at DESC 
"""))
    } else if (sort == "random") {
        // Left join, so climbs with no stored position are kept. Their NULL position sorts first
        // in ASC order.
        selectBuilder.appendFrom(SQLClause(" LEFT OUTER JOIN climb_random_positions ON climbs.uuid = climb_random_positions.climb_uuid "))

        // The uuid breaks ties, keeping the order stable between pages that use different offsets.
        selectBuilder.appendOrderBy(SQLClause(
            """
climb_random_positions.position ASC,
climbs.uuid ASC
"""))
    } else {
        // Fallback for any other sort value: highest quality first, then most repeats, then
        // newest.
        selectBuilder.appendOrderBy(SQLClause(
            """
round(angle_climb_stats.quality_average) DESC,
angle_climb_stats.ascensionist_count DESC,
round(climb_cache_fields.quality_average) DESC,
climb_cache_fields.ascensionist_count DESC,
 climbs.created_at DESC 
"""))
    }

    // Setting limit and offset
    selectBuilder.setLimit(limit)
    // Paging over the sorted result. Example: limit 20 with offset 40 returns the third page of
    // 20.
    selectBuilder.setOffset(offset)

    return selectClimbSummariesHelper(sqliteDatabase, selectBuilder)
}

/**
 * Counts every climb matching the filters. No ordering or paging is applied, so the total covers
 * all pages.
 */
fun sqliteReadClimbsCount(
    sqliteDatabase: SQLiteDatabase,
    userID: Int,
    wall: Wall,
    angle: Int,
    listed: Boolean,
    climbName: String?,
    setterName: String?,
    difficultyMin: Int?,
    difficultyMax: Int?,
    includeBoulders: Boolean,
    includeRoutes: Boolean,
    includeEstablisheds: Boolean,
    includeProjects: Boolean,
    includeDrafts: Boolean,
    includeClimbedClimbs: Boolean,
    includeAttemptedClimbs: Boolean,
    includeUnattemptedClimbs: Boolean,
    requireLike: Boolean,
    includeBlocked: Boolean,
    requireBetaLinks: Boolean,
    requireTall: Boolean,
    requireBenchmark: Boolean,
    anyOfCircuitUUIDs: List<String>,
    allOfCircuitUUIDs: List<String>,
    noneOfCircuitUUIDs: List<String>,
    displayBids: Boolean
): Int {

    // Initialize a new select builder
    val selectBuilder = buildSelectClimbsFromAndWhere(
        sqliteDatabase,
        userID,
        wall,
        angle,
        listed,
        climbName,
        setterName,
        difficultyMin,
        difficultyMax,
        includeBoulders,
        includeRoutes,
        includeEstablisheds,
        includeProjects,
        includeDrafts,
        includeClimbedClimbs,
        includeAttemptedClimbs,
        includeUnattemptedClimbs,
        requireLike,
        includeBlocked,
        requireBetaLinks,
        requireTall,
        requireBenchmark,
        anyOfCircuitUUIDs,
        allOfCircuitUUIDs,
        noneOfCircuitUUIDs,
        displayBids)

    // Select
    selectBuilder.appendColumn(SQLClause(" count(*) "))
    // count(*) is the only column, because the helper's climb columns are never appended here.
    val selectSQL = selectBuilder.getSQL()
    val whereValues = selectBuilder.getValues()

    val cursor = sqliteDatabase.rawQuery(selectSQL, whereValues.toTypedArray())

    // An aggregate query without GROUP BY returns exactly one row, so the 0 fallback applies only
    // if the cursor is empty.
    val count = if (cursor.moveToFirst()) cursor.getInt(0) else 0
    cursor.close()

    return count
}

/*
 * Holds the immutable set of climb search options, their defaults, and the conversion to and from
 * a JSON object. climbFilterFromJSON fills each field from its key or falls back to the matching
 * top-level default, and toData writes back only the fields that differ from those defaults, so
 * reading toData's output gives back the same values. Every newChanging method copies all fields
 * into a fresh ClimbFilter with one field replaced. Several of them also switch a sibling flag
 * back on, so turning one option off through them cannot leave its whole group off.
 * isActiveAdvanced and newWithAdvancedDefaults compare against or restore the same defaults,
 * leaving climbName out.
 */
package com.galvira.auroraboard.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * An empty list counts as unset: isActiveAdvanced and toData test the circuit lists with
 * isNotEmpty rather than comparing them to these defaults.
 */
val defaultAnyOfCircuitUUIDs = emptyList<String>()
val defaultAllOfCircuitUUIDs = emptyList<String>()
val defaultNoneOfCircuitUUIDs = emptyList<String>()

/**
 * Null name fields count as unset; toData omits them and climbFilterFromJSON falls back to null
 * when the key is absent.
 */
val defaultClimbName: String? = null
val defaultSetterName: String? = null
/**
 * The include flags default to true, so toData writes one of these keys only when its value has
 * become false.
 */
val defaultIncludeBoulders = true
val defaultIncludeRoutes = true
val defaultIncludeEstablisheds = true
val defaultIncludeProjects = true
val defaultIncludeDrafts = true
val defaultIncludeAttemptedClimbs = true
val defaultIncludeClimbedClimbs = true
val defaultIncludeUnattemptedClimbs = true
/**
 * The require flags and includeBlocked default to false, so toData writes them only when they are
 * true.
 */
val defaultRequireLike = false
val defaultIncludeBlocked = false
val defaultRequireBetaLinks = false
val defaultRequireTall = false
val defaultRequireBenchmark = false
/**
 * Null bounds are left out by toData; newChangingMinDifficulty and newChangingMaxDifficulty adjust
 * the other bound only when both values are non-null.
 */
val defaultMinDifficulty: Int? = null
val defaultMaxDifficulty: Int? = null
/**
 * Any other sort string counts as a change for isActiveAdvanced and is written by toData; this
 * class never checks it against a list of known values.
 */
val defaultSort: String = "best"

/**
 * Copies the strings in order into a new JSONArray; an empty list gives an empty array, though
 * toData never calls this for an empty list.
 */
fun listOfStringToJSONArray(strings: List<String>) : JSONArray {
    val array = JSONArray()
    for (item in strings) {
        array.put(item)
    }
    return array
}

/**
 * Reads every element with getString, so the list keeps the array's order and length; an empty
 * array gives an empty list.
 */
fun jsonArrayToListOfString(array: JSONArray) : List<String> {
    val list: MutableList<String> = mutableListOf()
    for (i in 0..<array.length()) {
        val item = array.getString(i)
        list.add(item)
    }
    return list
}

/**
 * Every key is optional and a missing key takes the matching default. A key that is present is
 * read with its typed getter, which throws JSONException if the value cannot be read as that type,
 * so one bad value fails the whole parse.
 */
fun climbFilterFromJSON(data: JSONObject) : ClimbFilter {
    val anyOfCircuitUUIDs = if (data.has("any_of_circuit_uuids")) jsonArrayToListOfString(data.getJSONArray("any_of_circuit_uuids")) else defaultAnyOfCircuitUUIDs
    val allOfCircuitUUIDs = if (data.has("all_of_circuit_uuids")) jsonArrayToListOfString(data.getJSONArray("all_of_circuit_uuids")) else defaultAllOfCircuitUUIDs
    val noneOfCircuitUUIDs = if (data.has("none_of_circuit_uuids")) jsonArrayToListOfString(data.getJSONArray("none_of_circuit_uuids")) else defaultNoneOfCircuitUUIDs
    // Example: {"climb_name": "arete", "sort": "best"} gives climbName "arete" and every other
    // field at its default.
    val climbName = if (data.has("climb_name")) data.getString("climb_name") else defaultClimbName
    val setterName = if (data.has("setter_name")) data.getString("setter_name") else defaultSetterName
    val includeBoulders = if (data.has("include_boulders")) data.getBoolean("include_boulders") else defaultIncludeBoulders
    val includeRoutes = if (data.has("include_routes")) data.getBoolean("include_routes") else defaultIncludeRoutes
    val includeEstablisheds = if (data.has("include_establisheds")) data.getBoolean("include_establisheds") else defaultIncludeEstablisheds
    val includeProjects = if (data.has("include_projects")) data.getBoolean("include_projects") else defaultIncludeProjects
    val includeDrafts = if (data.has("include_drafts")) data.getBoolean("include_drafts") else defaultIncludeDrafts
    val includeClimbedClimbs = if (data.has("include_climbed_climbs")) data.getBoolean("include_climbed_climbs") else defaultIncludeClimbedClimbs
    val includeAttemptedClimbs = if (data.has("include_attempted_climbs")) data.getBoolean("include_attempted_climbs") else defaultIncludeAttemptedClimbs
    val includeUnattemptedClimbs = if (data.has("include_unattempted_climbs")) data.getBoolean("include_unattempted_climbs") else defaultIncludeUnattemptedClimbs
    val requireLike = if (data.has("require_like")) data.getBoolean("require_like") else defaultRequireLike
    val includeBlocked = if (data.has("include_blocked")) data.getBoolean("include_blocked") else defaultIncludeBlocked
    val requireBetaLinks = if (data.has("require_beta_links")) data.getBoolean("require_beta_links") else defaultRequireBetaLinks
    val requireTall = if (data.has("require_tall")) data.getBoolean("require_tall") else defaultRequireTall
    val requireBenchmark = if (data.has("require_benchmark")) data.getBoolean("require_benchmark") else defaultRequireBenchmark
    // Bounds are read independently, so a stored min above the max is kept as is; only the
    // newChanging difficulty methods reorder them.
    val minDifficulty = if (data.has("min_difficulty")) data.getInt("min_difficulty") else defaultMinDifficulty
    val maxDifficulty = if (data.has("max_difficulty")) data.getInt("max_difficulty") else defaultMaxDifficulty
    val sort = if (data.has("sort")) data.getString("sort") else defaultSort

    // Arguments are positional and follow the constructor's order, not the read order above: the
    // three circuit lists go after requireBenchmark. Swapping two arguments of the same type here
    // would still compile and silently mix up fields.
    return ClimbFilter(
        climbName,
        setterName,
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
        minDifficulty,
        maxDifficulty,
        sort
    )
}

/**
 * Every field is a val, so changes go through the newChanging methods, which each return a new
 * instance.
 */
class ClimbFilter(
    val climbName: String?,
    val setterName: String?,
    val includeBoulders: Boolean,
    val includeRoutes: Boolean,
    val includeEstablisheds: Boolean,
    val includeProjects: Boolean,
    val includeDrafts: Boolean,
    val includeClimbedClimbs: Boolean,
    val includeAttemptedClimbs: Boolean,
    val includeUnattemptedClimbs: Boolean,
    val requireLike: Boolean,
    val includeBlocked: Boolean,
    val requireBetaLinks: Boolean,
    val requireTall: Boolean,
    val requireBenchmark: Boolean,
    val anyOfCircuitUUIDs: List<String>,
    val allOfCircuitUUIDs: List<String>,
    val noneOfCircuitUUIDs: List<String>,
    val minDifficulty: Int?,
    val maxDifficulty: Int?,
    val sort: String
) {
    /**
     * Builds the all-default filter: no climb name, isActiveAdvanced false, and toData an empty
     * JSON object.
     */
    constructor() :
            this(
                defaultClimbName,
                defaultSetterName,
                defaultIncludeBoulders,
                defaultIncludeRoutes,
                defaultIncludeEstablisheds,
                defaultIncludeProjects,
                defaultIncludeDrafts,
                defaultIncludeClimbedClimbs,
                defaultIncludeAttemptedClimbs,
                defaultIncludeUnattemptedClimbs,
                defaultRequireLike,
                defaultIncludeBlocked,
                defaultRequireBetaLinks,
                defaultRequireTall,
                defaultRequireBenchmark,
                defaultAnyOfCircuitUUIDs,
                defaultAllOfCircuitUUIDs,
                defaultNoneOfCircuitUUIDs,
                defaultMinDifficulty,
                defaultMaxDifficulty,
                defaultSort
            )

    /**
     * True when any field other than climbName differs from its default. Example: a filter that
     * only sets climbName returns false, while one whose sort is anything other than "best"
     * returns true; circuit lists count once they are non-empty.
     */
    fun isActiveAdvanced(): Boolean =
        setterName != defaultSetterName ||
            includeBoulders != defaultIncludeBoulders ||
            includeRoutes != defaultIncludeRoutes ||
            includeEstablisheds != defaultIncludeEstablisheds ||
            includeProjects != defaultIncludeProjects ||
            includeDrafts != defaultIncludeDrafts ||
            includeClimbedClimbs != defaultIncludeClimbedClimbs ||
            includeAttemptedClimbs != defaultIncludeAttemptedClimbs ||
            includeUnattemptedClimbs != defaultIncludeUnattemptedClimbs ||
            requireLike != defaultRequireLike ||
            includeBlocked != defaultIncludeBlocked ||
            requireBetaLinks != defaultRequireBetaLinks ||
            requireTall != defaultRequireTall ||
            requireBenchmark != defaultRequireBenchmark ||
            anyOfCircuitUUIDs.isNotEmpty() ||
            allOfCircuitUUIDs.isNotEmpty() ||
            noneOfCircuitUUIDs.isNotEmpty() ||
            minDifficulty != defaultMinDifficulty ||
            maxDifficulty != defaultMaxDifficulty ||
            sort != defaultSort

    /**
     * Returns a copy with only the climb name replaced; null clears it, and toData then omits
     * climb_name.
     */
    fun newChangingClimbName(climbName: String?): ClimbFilter =
        ClimbFilter(
            climbName,
            setterName,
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
            minDifficulty,
            maxDifficulty,
            sort
        )

    /**
     * Same copy pattern for setterName; no other field depends on it.
     */
    fun newChangingSetterName(setterName: String?): ClimbFilter =
        ClimbFilter(
            climbName,
            setterName,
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
            minDifficulty,
            maxDifficulty,
            sort
        )

    /**
     * Copies the filter with a new lower bound; null removes the lower bound.
     */
    fun newChangingMinDifficulty(minDifficulty: Int?): ClimbFilter
    {
        // Raise the max so it never falls below the new min
        val maxDifficulty = if (minDifficulty != null && this.maxDifficulty != null && this.maxDifficulty < minDifficulty) minDifficulty else this.maxDifficulty

        // Example: with min null and max 5, passing 7 gives min 7 and max 7, and passing 3 keeps
        // max 5; passing null leaves the max unchanged whatever it is.
        return ClimbFilter(
            climbName,
            setterName,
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
            minDifficulty,
            maxDifficulty,
            sort
        )
    }

    /**
     * Copies the filter with a new upper bound; null removes the upper bound.
     */
    fun newChangingMaxDifficulty(maxDifficulty: Int?): ClimbFilter
    {
        // Lower the min so it never rises above the new max
        val minDifficulty = if (maxDifficulty != null && this.minDifficulty != null && this.minDifficulty > maxDifficulty) maxDifficulty else this.minDifficulty

        // Example: with min 6 and max null, passing 4 gives min 4 and max 4, and passing null
        // keeps min 6 with no upper bound.
        return ClimbFilter(
            climbName,
            setterName,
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
            minDifficulty,
            maxDifficulty,
            sort
        )
    }

    /**
     * Turning boulders off forces includeRoutes to true, so the two types cannot both be off.
     * Example: boulders true and routes false, then passing false gives boulders false and routes
     * true. Turning boulders on leaves includeRoutes as it was.
     */
    fun newChangingIncludeBoulders(includeBoulders: Boolean): ClimbFilter =
        ClimbFilter(
            climbName,
            setterName,
            includeBoulders,
            if (!includeBoulders) true else includeRoutes,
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
            minDifficulty,
            maxDifficulty,
            sort
        )

    /**
     * Mirror of newChangingIncludeBoulders: passing false forces includeBoulders to true, and
     * passing true leaves includeBoulders unchanged.
     */
    fun newChangingIncludeRoutes(includeRoutes: Boolean): ClimbFilter =
        ClimbFilter(
            climbName,
            setterName,
            if (!includeRoutes) true else includeBoulders,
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
            minDifficulty,
            maxDifficulty,
            sort
        )

    fun newChangingIncludeEstablisheds(includeEstablisheds: Boolean): ClimbFilter
    {
        // If no status would remain selected, re-enable projects and drafts
        val noProjectsOrDrafts =!includeEstablisheds && !includeProjects && !includeDrafts

        // Example: with projects and drafts already false, passing false gives establisheds false
        // and both projects and drafts true. Passing true never changes them, and the check reads
        // the current projects and drafts fields together with the argument.
        return ClimbFilter(
            climbName,
            setterName,
            includeBoulders,
            includeRoutes,
            includeEstablisheds,
            if (noProjectsOrDrafts) true else includeProjects,
            if (noProjectsOrDrafts) true else includeDrafts,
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
            minDifficulty,
            maxDifficulty,
            sort
        )
    }


    /**
     * Same guard as newChangingIncludeEstablisheds, but when all three statuses would be off it
     * switches back on only establisheds, not drafts.
     */
    fun newChangingIncludeProjects(includeProjects: Boolean): ClimbFilter
    {
        // Example: establisheds false and drafts false, then passing false gives establisheds
        // true, projects false and drafts false.
        val noEstablishedsOrDrafts = !includeProjects && !includeEstablisheds && !includeDrafts

        return ClimbFilter(
            climbName,
            setterName,
            includeBoulders,
            includeRoutes,
            if (noEstablishedsOrDrafts) true else includeEstablisheds,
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
            minDifficulty,
            maxDifficulty,
            sort
        )
    }

    /**
     * Same guard again: when drafts, establisheds and projects would all be off, only establisheds
     * is switched back on.
     */
    fun newChangingIncludeDrafts(includeDrafts: Boolean): ClimbFilter
    {
        // Example: establisheds false and projects false, then passing false gives establisheds
        // true, with projects and drafts false.
        val noEstablishedsOrProjects = !includeDrafts && !includeEstablisheds && !includeProjects

        return ClimbFilter(
            climbName,
            setterName,
            includeBoulders,
            includeRoutes,
            if (noEstablishedsOrProjects) true else includeEstablisheds,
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
            minDifficulty,
            maxDifficulty,
            sort
        )
    }

    /**
     * When climbed, attempted and unattempted would all be off, attempted and unattempted are both
     * switched back on. Example: attempted false and unattempted false, then passing false gives
     * climbed false with the other two true.
     */
    fun newChangingIncludeClimbedClimbs(includeClimbedClimbs: Boolean): ClimbFilter =
        ClimbFilter(
            climbName,
            setterName,
            includeBoulders,
            includeRoutes,
            includeEstablisheds,
            includeProjects,
            includeDrafts,
            includeClimbedClimbs,
            if (!includeClimbedClimbs && !includeAttemptedClimbs && !includeUnattemptedClimbs) true else includeAttemptedClimbs,
            if (!includeClimbedClimbs && !includeAttemptedClimbs && !includeUnattemptedClimbs) true else includeUnattemptedClimbs,
            requireLike,
            includeBlocked,
            requireBetaLinks,
            requireTall,
            requireBenchmark,
            anyOfCircuitUUIDs,
            allOfCircuitUUIDs,
            noneOfCircuitUUIDs,
            minDifficulty,
            maxDifficulty,
            sort
        )

    /**
     * Forces includeClimbedClimbs to true when the new attempted value and the current unattempted
     * value are both false, so at least one of the three stays on. Example: unattempted false,
     * then passing false gives climbed true even if it was false. The current climbed value plays
     * no part in the check.
     */
    fun newChangingIncludeAttemptedClimbs(includeAttemptedClimbs: Boolean): ClimbFilter =
        ClimbFilter(
            climbName,
            setterName,
            includeBoulders,
            includeRoutes,
            includeEstablisheds,
            includeProjects,
            includeDrafts,
            if (!includeAttemptedClimbs && !includeUnattemptedClimbs) true else includeClimbedClimbs,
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
            minDifficulty,
            maxDifficulty,
            sort
        )

    /**
     * Mirror of newChangingIncludeAttemptedClimbs: when the new unattempted value and the current
     * attempted value are both false, includeClimbedClimbs is forced to true.
     */
    fun newChangingIncludeUnattemptedClimbs(includeUnattemptedClimbs: Boolean): ClimbFilter =
        ClimbFilter(
            climbName,
            setterName,
            includeBoulders,
            includeRoutes,
            includeEstablisheds,
            includeProjects,
            includeDrafts,
            if (!includeAttemptedClimbs && !includeUnattemptedClimbs) true else includeClimbedClimbs,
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
            minDifficulty,
            maxDifficulty,
            sort
        )

    /**
     * Plain copy with requireLike replaced; the require flags have no sibling rule, so any mix of
     * them, including all true, is kept as given.
     */
    fun newChangingRequireLike(requireLike: Boolean): ClimbFilter =
        ClimbFilter(
            climbName,
            setterName,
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
            minDifficulty,
            maxDifficulty,
            sort
        )

    /**
     * Plain copy with includeBlocked replaced; no other field changes.
     */
    fun newChangingIncludeBlocked(includeBlocked: Boolean): ClimbFilter =
        ClimbFilter(
            climbName,
            setterName,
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
            minDifficulty,
            maxDifficulty,
            sort
        )

    /**
     * Plain copy with requireBetaLinks replaced.
     */
    fun newChangingRequireBetaLinks(requireBetaLinks: Boolean): ClimbFilter =
        ClimbFilter(
            climbName,
            setterName,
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
            minDifficulty,
            maxDifficulty,
            sort
        )

    /**
     * Plain copy with requireTall replaced.
     */
    fun newChangingRequireTall(requireTall: Boolean): ClimbFilter =
        ClimbFilter(
            climbName,
            setterName,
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
            minDifficulty,
            maxDifficulty,
            sort
        )

    /**
     * Plain copy with requireBenchmark replaced.
     */
    fun newChangingRequireBenchmark(requireBenchmark: Boolean): ClimbFilter =
        ClimbFilter(
            climbName,
            setterName,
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
            minDifficulty,
            maxDifficulty,
            sort
        )

    /**
     * Replaces the whole any-of list rather than adding to it; an empty list makes it unset again,
     * so toData drops the key.
     */
    fun newChangingAnyOfCircuitUUIDs(anyOfCircuitUUIDs: List<String>): ClimbFilter =
        ClimbFilter(
            climbName,
            setterName,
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
            minDifficulty,
            maxDifficulty,
            sort
        )

    /**
     * Replaces the whole all-of list; an empty list makes it unset again.
     */
    fun newChangingAllOfCircuitUUIDs(allOfCircuitUUIDs: List<String>): ClimbFilter =
        ClimbFilter(
            climbName,
            setterName,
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
            minDifficulty,
            maxDifficulty,
            sort
        )

    /**
     * Replaces the whole none-of list; an empty list makes it unset again.
     */
    fun newChangingNoneOfCircuitUUIDs(noneOfCircuitUUIDs: List<String>): ClimbFilter =
        ClimbFilter(
            climbName,
            setterName,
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
            minDifficulty,
            maxDifficulty,
            sort
        )

    /**
     * The sort string is not checked here; it goes through to toData and isActiveAdvanced exactly
     * as given.
     */
    fun newChangingSort(sort: String): ClimbFilter =
        ClimbFilter(
            climbName,
            setterName,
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
            minDifficulty,
            maxDifficulty,
            sort
        )

    /**
     * Resets every field except climbName to its default, so the result's isActiveAdvanced is
     * false while any typed climb name is kept.
     */
    fun newWithAdvancedDefaults(): ClimbFilter =
        ClimbFilter(
            climbName,
            defaultSetterName,
            defaultIncludeBoulders,
            defaultIncludeRoutes,
            defaultIncludeEstablisheds,
            defaultIncludeProjects,
            defaultIncludeDrafts,
            defaultIncludeClimbedClimbs,
            defaultIncludeAttemptedClimbs,
            defaultIncludeUnattemptedClimbs,
            defaultRequireLike,
            defaultIncludeBlocked,
            defaultRequireBetaLinks,
            defaultRequireTall,
            defaultRequireBenchmark,
            defaultAnyOfCircuitUUIDs,
            defaultAllOfCircuitUUIDs,
            defaultNoneOfCircuitUUIDs,
            defaultMinDifficulty,
            defaultMaxDifficulty,
            defaultSort
        )

    // Only values that differ from the defaults are written
    fun toData(): JSONObject =
        JSONObject().apply {
            // climbName is the one field isActiveAdvanced ignores, yet toData still writes it
            // whenever it is non-null.
            if (climbName != defaultClimbName)
                put("climb_name", climbName)

            // A blank but non-null setter name still differs from the null default and is written.
            if (setterName != defaultSetterName)
                put("setter_name", setterName)

            if (includeBoulders != defaultIncludeBoulders)
                put("include_boulders", includeBoulders)

            if (includeRoutes != defaultIncludeRoutes)
                put("include_routes", includeRoutes)

            if (includeEstablisheds != defaultIncludeEstablisheds)
                put("include_establisheds", includeEstablisheds)

            if (includeProjects != defaultIncludeProjects)
                put("include_projects", includeProjects)

            if (includeDrafts != defaultIncludeDrafts)
                put("include_drafts", includeDrafts)

            // The three attempt-state flags are written independently, so a stored object may hold
            // any of them as false.
            if (includeClimbedClimbs != defaultIncludeClimbedClimbs)
                put("include_climbed_climbs", includeClimbedClimbs)

            if (includeAttemptedClimbs != defaultIncludeAttemptedClimbs)
                put("include_attempted_climbs", includeAttemptedClimbs)

            if (includeUnattemptedClimbs != defaultIncludeUnattemptedClimbs)
                put("include_unattempted_climbs", includeUnattemptedClimbs)

            if (requireLike != defaultRequireLike)
                put("require_like", requireLike)

            if (includeBlocked != defaultIncludeBlocked)
                put("include_blocked", includeBlocked)

            if (requireBetaLinks != defaultRequireBetaLinks)
                put("require_beta_links", requireBetaLinks)

            if (requireTall != defaultRequireTall)
                put("require_tall", requireTall)

            if (requireBenchmark != defaultRequireBenchmark)
                put("require_benchmark", requireBenchmark)

            // Circuit lists are tested for emptiness rather than against the default objects, so
            // any non-empty list is written as a JSON array in its current order.
            if (anyOfCircuitUUIDs.isNotEmpty())
                put("any_of_circuit_uuids", listOfStringToJSONArray(anyOfCircuitUUIDs))

            if (allOfCircuitUUIDs.isNotEmpty())
                put("all_of_circuit_uuids", listOfStringToJSONArray(allOfCircuitUUIDs))

            if (noneOfCircuitUUIDs.isNotEmpty())
                put("none_of_circuit_uuids", listOfStringToJSONArray(noneOfCircuitUUIDs))

            // Bounds are written only when non-null, since both defaults are null;
            // climbFilterFromJSON reads them back with getInt.
            if (minDifficulty != defaultMinDifficulty)
                put("min_difficulty", minDifficulty)

            if (maxDifficulty != defaultMaxDifficulty)
                put("max_difficulty", maxDifficulty)

            // The default "best" is never written, so a stored object without a sort key reads
            // back as "best".
            if (sort != defaultSort)
                put("sort", sort)
        }

}

package com.galvira.auroraboard.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * Defaults used by climbFilterFromJSON whenever the matching key is absent from the JSON.
 */
val defaultAnyOfCircuitUUIDs = emptyList<String>()
val defaultAllOfCircuitUUIDs = emptyList<String>()
val defaultNoneOfCircuitUUIDs = emptyList<String>()

val defaultClimbName: String? = null
val defaultSetterName: String? = null
val defaultIncludeBoulders = true
val defaultIncludeRoutes = true
val defaultIncludeEstablisheds = true
val defaultIncludeProjects = true
val defaultIncludeDrafts = true
val defaultIncludeAttemptedClimbs = true
val defaultIncludeClimbedClimbs = true
val defaultIncludeUnattemptedClimbs = true
val defaultRequireLike = false
val defaultIncludeBlocked = false
val defaultRequireBetaLinks = false
val defaultRequireTall = false
val defaultRequireBenchmark = false
/**
 * Absent difficulty bounds stay null rather than taking a numeric limit.
 */
val defaultMinDifficulty: Int? = null
val defaultMaxDifficulty: Int? = null
val defaultSort: String = "best"

/**
 * Copies the strings in order into a new array; an empty list gives an empty array.
 */
fun listOfStringToJSONArray(a: List<String>) : JSONArray {
    val array = JSONArray()
    for (item in a) {
        array.put(item)
    }
    return array
}

/**
 * Reads every index in order, the inverse of listOfStringToJSONArray; an empty array gives an
 * empty list.
 */
fun jsonArrayToListOfString(a: JSONArray) : List<String> {
    val list: MutableList<String> = mutableListOf()
    for (i in 0..<a.length()) {
        val item = a.getString(i)
        list.add(item)
    }
    return list
}

/**
 * A key falls back to its default only when absent. A present key is read with a typed getter, so
 * a value that cannot be read as that type throws JSONException instead of defaulting.
 */
fun climbFilterFromJSON(data: JSONObject) : ClimbFilter {
    val anyOfCircuitUUIDs = if (data.has("any_of_circuit_uuids")) jsonArrayToListOfString(data.getJSONArray("any_of_circuit_uuids")) else defaultAnyOfCircuitUUIDs
    val allOfCircuitUUIDs = if (data.has("all_of_circuit_uuids")) jsonArrayToListOfString(data.getJSONArray("all_of_circuit_uuids")) else defaultAllOfCircuitUUIDs
    val noneOfCircuitUUIDs = if (data.has("none_of_circuit_uuids")) jsonArrayToListOfString(data.getJSONArray("none_of_circuit_uuids")) else defaultNoneOfCircuitUUIDs
    val climbName = if (data.has("climb_name")) data.getString("climb_name") else defaultClimbName
    val setterName = if (data.has("setter_name")) data.getString("setter_name") else defaultSetterName
    val includeBoulders = if (data.has("include_boulders")) data.getBoolean("include_boulders") else defaultIncludeBoulders
    val includeRoutes = if (data.has("include_routes")) data.getBoolean("include_routes") else defaultIncludeRoutes
    val includeEstablisheds = if (data.has("include_establisheds")) data.getBoolean("include_establisheds") else defaultIncludeEstablisheds
    val includeProjects = if (data.has("include_projects")) data.getBoolean("include_projects") else defaultIncludeProjects
    val includeDrafts = if (data.has("include_drafts")) data.getBoolean("include_drafts") else defaultIncludeDrafts
    val includeClimbedClimbs = if (data.has("include_climbed_climbs")) data.getBoolean("include_climbed_climbs") else defaultIncludeClimbedClimbs
    val includeAttemptedClimbs = if (data.has("include_attempted_climbs")) data.getBoolean("include_attempted_climbs") else defaultIncludeUnattemptedClimbs
    val includeUnattemptedClimbs = if (data.has("include_unattempted_climbs")) data.getBoolean("include_unattempted_climbs") else defaultIncludeUnattemptedClimbs
    val requireLike = if (data.has("require_like")) data.getBoolean("require_like") else defaultRequireLike
    val includeBlocked = if (data.has("include_blocked")) data.getBoolean("include_blocked") else defaultIncludeBlocked
    val requireBetaLinks = if (data.has("require_beta_links")) data.getBoolean("require_beta_links") else defaultRequireBetaLinks
    val requireTall = if (data.has("require_tall")) data.getBoolean("require_tall") else defaultRequireTall
    val requireBenchmark = if (data.has("require_benchmark")) data.getBoolean("require_benchmark") else defaultRequireBenchmark
    val minDifficulty = if (data.has("min_difficulty")) data.getInt("min_difficulty") else defaultMinDifficulty
    val maxDifficulty = if (data.has("max_difficulty")) data.getInt("max_difficulty") else defaultMaxDifficulty
    val sort = if (data.has("sort")) data.getString("sort") else defaultSort

    // Arguments are positional, so this order must match the ClimbFilter constructor; the circuit
    // lists go after the flags here, not first as they are parsed.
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

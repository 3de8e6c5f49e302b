/*
 * Models a user profile and builds it from server JSON. profileFromJSONData is the entry point: it
 * requires id and username, passes each nested object or array to its own parser, and leaves
 * optional parts null when their key is absent. Because every field is read-only, the newWith
 * helpers copy a profile with one follow state changed. The smaller parsers fill in defaults, such
 * as zero counts or a replacement circuit color, or they return null when required keys are
 * missing.
 */
package com.galvira.auroraboard.model

import java.io.Serializable
import org.json.JSONObject

class Profile(
    val id: Int,
    val username: String,
    val name: String?,
    val emailAddress: String?,
    val avatar: String?,
    val isPublic: Boolean?,
    val isVerified: Boolean?,
    val instagramUsername: String?,
    override val createdAt: String?,
    val logbook: ProfileLogbook?,
    val betaLinks: ProfileBetaLinks?,
    val circuits: List<ProfileCircuit>?,
    val gym: Gym?,
    val walls: List<Wall>?,
    val social: ProfileSocial?,
    val followeeState: Follow.State,
    val followerState: Follow.State,
): ProfileItem, ExploreResult, FeedEvent, Serializable {
    /**
     * Minimal profile with only id and username; every optional field is null and both follow
     * states are NONE.
     */
    constructor(id: Int, username: String): this(id, username, null, null, null, null, null, null, null, null, null, null, null, null, null, Follow.State.NONE, Follow.State.NONE)

    /**
     * Copies every other field by reference into a new Profile; the parameter shadows the
     * property, so the argument is the value that gets stored.
     */
    fun newWithFolloweeState(followeeState: Follow.State): Profile {
        return Profile(id, username, name, emailAddress, avatar, isPublic, isVerified, instagramUsername, createdAt, logbook, betaLinks, circuits, gym, walls, social, followeeState, followerState)
    }

    /**
     * Same copy as newWithFolloweeState, but it replaces followerState instead.
     */
    fun newWithFollowerState(followerState: Follow.State): Profile {
        return Profile(id, username, name, emailAddress, avatar, isPublic, isVerified, instagramUsername, createdAt, logbook, betaLinks, circuits, gym, walls, social, followeeState, followerState)
    }
}

fun profileFromJSONData(data: JSONObject): Profile? {
    // Without both keys no profile is built, and the caller gets null.
    if (!data.has("id") || !data.has("username")) return null

    // A nested logbook or beta_links object without a count key parses to null, which leaves that
    // field null as well.
    val logbook = if (data.has("logbook")) profileLogbookFromJSONData(data.getJSONObject("logbook")) else null
    val betaLinks = if (data.has("beta_links")) profileBetaLinksFromJSONData(data.getJSONObject("beta_links")) else null

    val circuits = if (data.has("circuits")) {
        val arr = data.getJSONArray("circuits")
        val list = mutableListOf<ProfileCircuit>()
        for (i in 0 until arr.length()) {
            // Circuits that lack any required key are skipped, so the list can be shorter than the
            // JSON array, and it is empty rather than null when every entry is skipped.
            profileCircuitFromJSONData(arr.getJSONObject(i))?.let { list.add(it) }
        }
        list
    } else null

    val gym = if (data.has("gym")) gymFromJSONData(data.getJSONObject("gym")) else null

    val walls = if (data.has("walls")) {
        val arr = data.getJSONArray("walls")
        val list = mutableListOf<Wall>()
        for (i in 0 until arr.length()) {
            // Entries for which wallFromJSONData gives null are dropped, in the same way as
            // circuits.
            wallFromJSONData(arr.getJSONObject(i))?.let { list.add(it) }
        }
        list
    } else null

    val social = if (data.has("social")) profileSocialFromJSONData(data.getJSONObject("social")) else null

    // An absent follow key defaults to NONE; a present one is mapped by followStateFromString.
    val followeeState = if (data.has("followee_state")) {
        followStateFromString(data.getString("followee_state"))
    } else Follow.State.NONE

    val followerState = if (data.has("follower_state")) {
        followStateFromString(data.getString("follower_state"))
    } else Follow.State.NONE

    return Profile(
        id = data.getInt("id"),
        username = data.getString("username"),
        name = if (data.isNull("name")) null else data.getString("name"),
        emailAddress = if (data.isNull("email_address")) null else data.getString("email_address"),
        avatar = if (data.isNull("avatar_image")) null else data.getString("avatar_image"),
        isPublic = if (data.isNull("is_public")) null else data.getBoolean("is_public"),
        isVerified = if (data.isNull("is_verified")) false else data.getBoolean("is_verified"),
        instagramUsername = if (data.isNull("instagram_username")) null else data.getString("instagram_username"),
        createdAt = if (data.isNull("created_at")) null else data.getString("created_at"),
        logbook = logbook,
        betaLinks = betaLinks,
        circuits = circuits,
        gym = gym,
        walls = walls,
        social = social,
        followeeState = followeeState,
        followerState = followerState
    )
}

/**
 * Each missing or null count becomes 0; for example, {"followers_pending": 3} gives 0, 0 and 3.
 */
fun profileSocialFromJSONData(data: JSONObject): ProfileSocial = ProfileSocial(
    followeesAccepted = if (data.isNull("followees_accepted")) 0 else data.getInt("followees_accepted"),
    followersAccepted = if (data.isNull("followers_accepted")) 0 else data.getInt("followers_accepted"),
    followersPending = if (data.isNull("followers_pending")) 0 else data.getInt("followers_pending")
)

/**
 * Returns null unless count is present; any other keys are ignored.
 */
fun profileLogbookFromJSONData(data: JSONObject): ProfileLogbook? {
    if (!data.has("count")) return null
    return ProfileLogbook(count = data.getInt("count"))
}

/**
 * Follows the same rule as the logbook parser and returns null when count is absent.
 */
fun profileBetaLinksFromJSONData(data: JSONObject): ProfileBetaLinks? {
    if (!data.has("count")) return null
    return ProfileBetaLinks(count = data.getInt("count"))
}

fun profileCircuitFromJSONData(data: JSONObject): ProfileCircuit? {
    // All nine keys must be present, or the circuit is rejected with null.
    if (!data.has("uuid") || !data.has("name") || !data.has("description") || !data.has("color") ||
        !data.has("count") || !data.has("is_public") || !data.has("is_listed") ||
        !data.has("user_id") || !data.has("created_at")) return null

    var color = data.getString("color")
    // Only the exact string "000000" is swapped for "808080"; for example, "ff0000" passes through
    // unchanged.
    if (color == "000000") color = "808080"

    return ProfileCircuit(
        uuid = data.getString("uuid"),
        name = data.getString("name"),
        description = data.getString("description"),
        color = color,
        count = data.getInt("count"),
        isPublic = data.getBoolean("is_public"),
        isListed = data.getBoolean("is_listed"),
        userID = data.getInt("user_id"),
        createdAt = data.getString("created_at")
    )
}

/**
 * gym is read from the same data; its server keys carry a gym_ prefix.
 */
fun profileValidationErrorsFromJSONData(data: JSONObject): ProfileValidationErrors = ProfileValidationErrors(
    name = serverValidationErrorsFromJSONDataHelper(data, "name"),
    emailAddress = serverValidationErrorsFromJSONDataHelper(data, "email_address"),
    avatar = serverValidationErrorsFromJSONDataHelper(data, "avatar"),
    instagramUsername = serverValidationErrorsFromJSONDataHelper(data, "instagram_username"),
    gym = gymValidationErrorsFromJSONData(data)
)

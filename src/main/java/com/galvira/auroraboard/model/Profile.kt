package com.galvira.auroraboard.model

import java.io.Serializable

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
     * All optional fields are null and both follow states are NONE.
     */
    constructor(id: Int, username: String): this(id, username, null, null, null, null, null, null, null, null, null, null, null, null, null, Follow.State.NONE, Follow.State.NONE)

    /**
     * Copy with only followeeState replaced. The other fields are passed as the same references,
     * not deep copies.
     */
    fun newWithFolloweeState(followeeState: Follow.State): Profile {
        return Profile(id, username, name, emailAddress, avatar, isPublic, isVerified, instagramUsername, createdAt, logbook, betaLinks, circuits, gym, walls, social, followeeState, followerState)
    }

    /**
     * Copy with only followerState replaced. The other fields are passed as the same references.
     */
    fun newWithFollowerState(followerState: Follow.State): Profile {
        return Profile(id, username, name, emailAddress, avatar, isPublic, isVerified, instagramUsername, createdAt, logbook, betaLinks, circuits, gym, walls, social, followeeState, followerState)
    }
}

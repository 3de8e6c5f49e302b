/*
 * Holds a profile's accepted followee and follower counts and its pending follower count.
 */
package com.galvira.auroraboard.model

import java.io.Serializable

class ProfileSocial(
    val followeesAccepted: Int,
    val followersAccepted: Int,
    val followersPending: Int
) : Serializable

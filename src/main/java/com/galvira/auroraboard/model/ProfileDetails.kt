/*
 * Plain value holder of profile fields plus an avatar action, in which only gymDetails may be
 * null.
 */
package com.galvira.auroraboard.model

class ProfileDetails(
    val id: Int,
    val avatarAction: AvatarAction,
    val name: String,
    val emailAddress: String,
    val instagramUsername: String,
    val isPublic: Boolean,
    val gymDetails: GymDetails?,
)

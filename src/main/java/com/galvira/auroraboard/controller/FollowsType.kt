package com.galvira.auroraboard.controller

/**
 * Which people FollowsFragment lists: those who follow the user, or those the user follows.
 */
enum class FollowsType { FOLLOWERS, FOLLOWEES }

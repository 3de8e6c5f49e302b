/*
 * Groups the server's validation errors by profile field; each list defaults to empty and gym
 * errors default to a fresh GymValidationErrors.
 */
package com.galvira.auroraboard.model

class ProfileValidationErrors(
    val name: List<ServerValidationError> = listOf(),
    val emailAddress: List<ServerValidationError> = listOf(),
    val avatar: List<ServerValidationError> = listOf(),
    val instagramUsername: List<ServerValidationError> = listOf(),
    val gym: GymValidationErrors = GymValidationErrors()
)

package com.galvira.auroraboard.model

/**
 * What a profile save does with the avatar. Not sealed: a `when` over it needs no branch for
 * every kind.
 */
interface AvatarAction

package com.galvira.auroraboard.model

/**
 * Marker for the rows of a profile screen.
 */
interface ProfileItem

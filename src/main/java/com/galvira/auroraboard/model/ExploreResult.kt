package com.galvira.auroraboard.model

/**
 * Anything an explore search returns.
 */
interface ExploreResult

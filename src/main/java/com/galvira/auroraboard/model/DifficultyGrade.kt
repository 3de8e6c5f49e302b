/*
 * Pairs one difficulty number with its boulder name, route name and listing flag.
 */
package com.galvira.auroraboard.model

class DifficultyGrade(val difficulty: Int, val boulderName: String, val routeName: String, val isListed: Boolean)

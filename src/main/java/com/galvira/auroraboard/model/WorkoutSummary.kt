/*
 * Represents a logbook row for a workout that holds only its date string.
 */
package com.galvira.auroraboard.model

class WorkoutSummary(
    val date: String
): LogbookRow

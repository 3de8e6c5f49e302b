/*
 * Five logbook time ranges, from a single DAY up to ALL.
 */
package com.galvira.auroraboard.model

enum class LogbookRange {
    DAY, WEEK, MONTH, YEAR, ALL
}

package com.galvira.auroraboard.local

/**
 * One piece of SQL text and the values bound to its "?" placeholders, in their order.
 */
class SQLClause(val sql: String, val values: List<String> = listOf())

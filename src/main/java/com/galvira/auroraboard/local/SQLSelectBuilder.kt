package com.galvira.auroraboard.local

/**
 * Builds "SELECT columns FROM froms WHERE w1 AND w2 GROUP BY ... ORDER BY ... LIMIT ? OFFSET ?".
 * Clauses may be appended in any order; getValues returns the bound values in the order of their
 * placeholders in getSQL. From clauses are joined with spaces, so each join carries its own JOIN.
 */
class SQLSelectBuilder {
    private val columns = mutableListOf<SQLClause>()
    private val froms = mutableListOf<SQLClause>()
    private val wheres = mutableListOf<SQLClause>()
    private val groupBys = mutableListOf<SQLClause>()
    private val orderBys = mutableListOf<SQLClause>()
    private var limit: Int? = null
    private var offset: Int? = null

    fun appendColumn(clause: SQLClause) { columns.add(clause) }
    fun appendFrom(clause: SQLClause) { froms.add(clause) }
    fun appendWhere(clause: SQLClause) { wheres.add(clause) }
    fun appendGroupBy(clause: SQLClause) { groupBys.add(clause) }
    fun appendOrderBy(clause: SQLClause) { orderBys.add(clause) }
    fun setLimit(limit: Int) { this.limit = limit }
    fun setOffset(offset: Int) { this.offset = offset }

    fun getSQL(): String {
        val sql = StringBuilder("SELECT ")
        sql.append(columns.joinToString(", ") { it.sql })
        sql.append(" FROM ").append(froms.joinToString(" ") { it.sql })
        if (wheres.isNotEmpty()) sql.append(" WHERE ").append(wheres.joinToString(" AND ") { "(${it.sql})" })
        if (groupBys.isNotEmpty()) sql.append(" GROUP BY ").append(groupBys.joinToString(", ") { it.sql })
        if (orderBys.isNotEmpty()) sql.append(" ORDER BY ").append(orderBys.joinToString(", ") { it.sql })
        // SQLite takes OFFSET only after LIMIT; a limit of -1 means no limit.
        if (limit != null || offset != null) sql.append(" LIMIT ?")
        if (offset != null) sql.append(" OFFSET ?")
        return sql.toString()
    }

    fun getValues(): List<String> {
        val values = (columns + froms + wheres + groupBys + orderBys).flatMap { it.values }.toMutableList()
        if (limit != null || offset != null) values.add((limit ?: -1).toString())
        offset?.let { values.add(it.toString()) }
        return values
    }
}

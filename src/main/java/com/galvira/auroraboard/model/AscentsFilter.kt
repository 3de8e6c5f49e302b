/*
 * Wraps a LogbookRange; equalTo treats null as unequal, and toData writes the string that
 * ascentsFilterFromJSON reads back.
 */
package com.galvira.auroraboard.model

import org.json.JSONObject

public class AscentsFilter(val range: LogbookRange) {

    fun equalTo(other: AscentsFilter?): Boolean {
        return other != null && this.range == other.range
    }

    fun toData(): JSONObject {
        return JSONObject().apply {
            // ALL is written as "all", which the parser's fallback maps back to ALL.
            when(range) {
                LogbookRange.DAY -> put("range", "day")
                LogbookRange.WEEK -> put("range", "week")
                LogbookRange.MONTH -> put("range", "month")
                LogbookRange.YEAR -> put("range", "year")
                LogbookRange.ALL -> put("range", "all")
            }
        }
    }
}

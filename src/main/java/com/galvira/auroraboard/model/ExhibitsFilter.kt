/*
 * Describes an exhibits query by serial number with optional before and after bounds, compared
 * field by field and turned into JSON.
 */
package com.galvira.auroraboard.model

import org.json.JSONObject

class ExhibitsFilter(val serialNumber: String, val before: String? = null, val after: String? = null) {
    fun equalTo(other: ExhibitsFilter?): Boolean {
        return if (other != null) serialNumber == other.serialNumber && before == other.before && after == other.after else false
    }

    fun toData(): JSONObject {
        val data = JSONObject()
        data.put("serial_number", serialNumber)
        // Null bounds are left out, not written as JSON null.
        before?.let { data.put("before", it) }
        after?.let { data.put("after", it) }
        return data
    }
}

package com.galvira.auroraboard.remote

import com.galvira.auroraboard.failure.ConcreteValidationIssue
import com.galvira.auroraboard.failure.ValidationIssue

import org.json.JSONObject

/**
 * Turns the central server's field errors, {field: ["too long", ...]}, into issues whose messages
 * are string resource keys "<field>_<error>" with spaces as underscores, e.g. "username_too_long".
 */
internal fun centralServerValidationIssues(errors: JSONObject): Set<ValidationIssue> {
    val issues = mutableSetOf<ValidationIssue>()
    for (field in errors.keys()) {
        val messages = errors.getJSONArray(field)
        for (i in 0 until messages.length()) {
            issues.add(ConcreteValidationIssue(field + "_" + messages.getString(i).replace(" ", "_")))
        }
    }
    return issues
}

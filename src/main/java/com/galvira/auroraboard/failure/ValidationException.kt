package com.galvira.auroraboard.failure

/**
 * Carries every issue found at once.
 */
class ValidationException(val validationIssues: Set<ValidationIssue>) : Exception(validationIssues.joinToString(" ") { it.message })

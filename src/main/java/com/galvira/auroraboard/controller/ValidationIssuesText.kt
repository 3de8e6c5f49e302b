package com.galvira.auroraboard.controller

import com.galvira.auroraboard.failure.ValidationException
import com.galvira.auroraboard.service.AllServices

/**
 * One line per issue: the text AllServices holds for its message key, else the key itself.
 */
fun validationIssuesText(exception: ValidationException): String =
    exception.validationIssues.joinToString("\n") { AllServices.getStringResources()[it.message] ?: it.message }

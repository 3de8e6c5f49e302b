package com.galvira.auroraboard.controller

import com.galvira.auroraboard.model.LogbookRange

/**
 * Pairs a name with a LogbookRange, and has no behavior of its own.
 */
internal class LogbookSegment(val name: String, val range: LogbookRange)

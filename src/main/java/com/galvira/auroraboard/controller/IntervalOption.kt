package com.galvira.auroraboard.controller

/**
 * Pairs an integer interval with a display name, and has no behavior of its own.
 */
class IntervalOption(val interval: Int, val name: String)

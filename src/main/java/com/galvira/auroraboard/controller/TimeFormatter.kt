package com.galvira.auroraboard.controller

import java.text.DateFormat

/**
 * Shows the time of day of an ascent or bid on the logging screens, in the device's locale.
 */
internal val timeFormatter: DateFormat = DateFormat.getTimeInstance(DateFormat.SHORT)

package com.galvira.auroraboard.controller

import java.text.DateFormat

/**
 * Shows the date of an ascent or bid on the logging screens, in the device's locale.
 */
internal val dateFormatter: DateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)

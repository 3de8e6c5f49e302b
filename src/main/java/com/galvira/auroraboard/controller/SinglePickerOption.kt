package com.galvira.auroraboard.controller

import java.io.Serializable

/**
 * One choice of a single picker: value is what the picker answers, label what it shows, detail an
 * optional second text (a setter's climb count).
 */
class SinglePickerOption(val value: String, val label: String, val detail: String? = null) : Serializable

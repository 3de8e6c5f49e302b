// TEMP-STUB(issue 11)
package com.galvira.auroraboard.controller

import java.io.Serializable

class SinglePickerOption(val value: String, val label: String, val detail: String? = null) : Serializable

package com.galvira.auroraboard.local

import com.galvira.auroraboard.failure.ConcreteValidationIssue
import com.galvira.auroraboard.failure.NameValidationIssue
import com.galvira.auroraboard.failure.SerialNumberValidationIssue
import com.galvira.auroraboard.failure.ValidationIssue
import com.galvira.auroraboard.model.WallDetails

fun quickValidateWallDetails(wallDetails: WallDetails): Set<ValidationIssue> {
	val issues: MutableSet<ValidationIssue> = mutableSetOf()

	with(wallDetails) {
		// The name arrives trimmed; the server takes at most 32 characters.
		if (name.isBlank()) {
			ConcreteValidationIssue("name_required").let {
				issues.add(NameValidationIssue(it))
			}
		} else if (name.length > 32) {
			ConcreteValidationIssue("name_too_long").let {
				issues.add(NameValidationIssue(it))
			}
		}
		// The serial number is optional: an empty or hidden field gives "" or null.
		if (serialNumber != null && serialNumber.length > 32) {
			ConcreteValidationIssue("serial_number_too_long").let {
				issues.add(SerialNumberValidationIssue(it))
			}
		}
	}

	return issues
}

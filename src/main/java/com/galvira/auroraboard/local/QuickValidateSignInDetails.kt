package com.galvira.auroraboard.local

import com.galvira.auroraboard.failure.ConcreteValidationIssue
import com.galvira.auroraboard.failure.ValidationIssue
import com.galvira.auroraboard.model.SignInDetails

fun quickValidateSignInDetails(signInDetails: SignInDetails): Set<ValidationIssue> {
	val issues: MutableSet<ValidationIssue> = mutableSetOf()

	with(signInDetails) {
		// Only presence is checked; the server tells whether the pair is right.
		if (username.isBlank()) {
			issues.add(ConcreteValidationIssue("username_required"))
		}
		if (password.isEmpty()) {
			issues.add(ConcreteValidationIssue("password_required"))
		}
	}

	return issues
}

package com.galvira.auroraboard.local

import com.galvira.auroraboard.failure.ConcreteValidationIssue
import com.galvira.auroraboard.failure.ValidationIssue
import com.galvira.auroraboard.model.SignUpDetails

fun quickValidateSignUpDetails(signUpDetails: SignUpDetails): Set<ValidationIssue> {
	val issues: MutableSet<ValidationIssue> = mutableSetOf()

	with(signUpDetails) {
		// The server's own limits, checked before the call: a username of at most 32 letters,
		// digits, '_' or '.', an email address of at most 64 characters with an '@', and a
		// password of at least 6 characters. A taken username only the server can tell.
		val username = username.trim()
		if (username.isEmpty()) {
			issues.add(ConcreteValidationIssue("username_required"))
		} else if (username.length > 32) {
			issues.add(ConcreteValidationIssue("username_too_long"))
		} else if (!Regex("[A-Za-z0-9_.]+").matches(username)) {
			issues.add(ConcreteValidationIssue("username_invalid"))
		}
		val emailAddress = emailAddress.trim()
		if (emailAddress.isEmpty()) {
			issues.add(ConcreteValidationIssue("email_address_required"))
		} else if (emailAddress.length > 64) {
			issues.add(ConcreteValidationIssue("email_address_too_long"))
		} else if (!emailAddress.contains("@")) {
			issues.add(ConcreteValidationIssue("email_address_invalid"))
		}
		if (password.isEmpty()) {
			issues.add(ConcreteValidationIssue("password_required"))
		} else if (password.length < 6) {
			issues.add(ConcreteValidationIssue("password_too_short"))
		}
	}

	return issues
}

/*
 * Runs local checks on ascent and bid details. Each function returns a set of issues, which is
 * empty when every check passes. The shown checks cover only the comment.
 */
package com.galvira.auroraboard.local

import com.galvira.auroraboard.failure.CommentValidationIssue
import com.galvira.auroraboard.failure.ConcreteValidationIssue
import com.galvira.auroraboard.failure.ValidationIssue
import com.galvira.auroraboard.model.AscentDetails
import com.galvira.auroraboard.model.BidDetails

/**
 * The set starts empty and gains an entry only when a check fails, so an empty result means the
 * details passed.
 */
fun quickValidateAscentDetails(ascentDetails: AscentDetails): Set<ValidationIssue> {
	val issues: MutableSet<ValidationIssue> = mutableSetOf()

	with(ascentDetails) {
		with(comment) {
			// length counts UTF-16 chars: a 255-char comment passes, while a 256-char one adds a
			// comment_too_long issue wrapped in CommentValidationIssue.
			if (length > 255) {
				ConcreteValidationIssue("comment_too_long").let {
					issues.add(CommentValidationIssue(it))
				}
			}
		}
	}

	return issues
}

fun quickValidateBidDetails(bidDetails: BidDetails): Set<ValidationIssue> {
	val issues: MutableSet<ValidationIssue> = mutableSetOf()

	with(bidDetails) {
		with(comment) {
			// Same rule as for ascents: the limit is exactly 255 chars, and exceeding it yields
			// one comment_too_long issue.
			if (length > 255) {
				ConcreteValidationIssue("comment_too_long").let {
					issues.add(CommentValidationIssue(it))
				}
			}
		}
	}

	return issues
}

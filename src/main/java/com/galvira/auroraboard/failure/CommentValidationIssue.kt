/*
 * Marks an issue as the comment field's; isa matches this class or the wrapped one's.
 */
package com.galvira.auroraboard.failure

class CommentValidationIssue(
	validationIssue: ValidationIssue
) : ValidationIssueDecorator(validationIssue)

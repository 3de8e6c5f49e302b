/*
 * Marks an issue as the name field's, as quickValidateWallDetails does for blank or overlong
 * names.
 */
package com.galvira.auroraboard.failure

class NameValidationIssue(
	validationIssue: ValidationIssue
) : ValidationIssueDecorator(validationIssue)

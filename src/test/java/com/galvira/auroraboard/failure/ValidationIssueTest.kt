/*
 * Checks that quickValidateAscentDetails accepts a 255-character comment and reports one issue at
 * 256 characters, and that isa and message see through issues wrapped in other issue types.
 */
package com.galvira.auroraboard.failure

import com.galvira.auroraboard.local.quickValidateAscentDetails
import com.galvira.auroraboard.model.AscentDetails
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ValidationIssueTest {

    /**
     * Only the comment varies; every other field is fixed.
     */
    private fun details(comment: String) =
        AscentDetails("a1", "c1", 40, false, 7, 1, 1, 3, 16, false, comment, Date())

    @Test
    fun issuesKeepTheirMessageAndTellTheFieldTheyWrap() {
        assertTrue(quickValidateAscentDetails(details("x".repeat(255))).isEmpty())

        val issue = quickValidateAscentDetails(details("x".repeat(256))).single()
        assertEquals("comment_too_long", issue.message)
        assertTrue(issue.isa(CommentValidationIssue::class))
        assertTrue(issue.isa(ConcreteValidationIssue::class))
        assertFalse(issue.isa(NameValidationIssue::class))

        // isa finds NameValidationIssue inside the serial-number wrapper, and the message comes
        // through from the innermost concrete issue.
        val wrapped = SerialNumberValidationIssue(NameValidationIssue(ConcreteValidationIssue("taken")))
        assertTrue(wrapped.isa(NameValidationIssue::class))
        assertEquals("taken", ValidationException(setOf(wrapped)).validationIssues.single().message)
    }
}

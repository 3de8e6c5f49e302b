/*
 * Tests the fast local validators for sign-in, sign-up and wall details, each of which returns a
 * set of ValidationIssue. The tests compare sets of messages, so order does not matter, and for
 * walls they also check which field subtype an issue carries.
 */
package com.galvira.auroraboard.local

import com.galvira.auroraboard.failure.NameValidationIssue
import com.galvira.auroraboard.failure.SerialNumberValidationIssue
import com.galvira.auroraboard.failure.ValidationIssue
import com.galvira.auroraboard.model.SignInDetails
import com.galvira.auroraboard.model.SignUpDetails
import com.galvira.auroraboard.model.WallDetails
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class QuickValidateDetailsTest {

    /**
     * Collapses issues to their message strings so that assertions compare plain sets.
     */
    private fun Set<ValidationIssue>.messages() = map { it.message }.toSet()

    @Test
    fun signInNeedsBothFields() {
        assertTrue(quickValidateSignInDetails(SignInDetails("alex", "alex-pass")).isEmpty())
        // A blank username counts as missing, just like an empty password.
        assertEquals(setOf("username_required", "password_required"),
            quickValidateSignInDetails(SignInDetails(" ", "")).messages())
    }

    @Test
    fun signUpChecksTheServersLimits() {
        assertTrue(quickValidateSignUpDetails(SignUpDetails("new.user_1", "n@example.com", "secret")).isEmpty())
        assertEquals(setOf("username_required", "email_address_required", "password_required"),
            quickValidateSignUpDetails(SignUpDetails("", " ", "")).messages())
        // A space in the username, an address without @ and a five-character password each fail;
        // the next case shows that six characters pass.
        assertEquals(setOf("username_invalid", "email_address_invalid", "password_too_short"),
            quickValidateSignUpDetails(SignUpDetails("new user", "example.com", "12345")).messages())
        assertEquals(setOf("username_too_long", "email_address_too_long"),
            quickValidateSignUpDetails(SignUpDetails("u".repeat(33), "e@" + "x".repeat(63), "123456")).messages())
    }

    @Test
    fun wallIssuesAreTaggedWithTheirField() {
        fun details(name: String, serialNumber: String?) =
            WallDetails(7, name, 1, true, 40, 1, 1, 3, serialNumber, setOf(1, 2))
        // A 32-character name passes and a 33-character one fails below, so 32 is the limit; an
        // empty or null serial number is accepted.
        assertTrue(quickValidateWallDetails(details("x".repeat(32), "")).isEmpty())
        assertTrue(quickValidateWallDetails(details("Home", null)).isEmpty())

        val empty = quickValidateWallDetails(details("", "AB-0001")).single()
        assertEquals("name_required", empty.message)
        assertTrue(empty.isa(NameValidationIssue::class))

        val tooLong = quickValidateWallDetails(details("x".repeat(33), "S".repeat(33)))
        assertEquals(setOf("name_too_long", "serial_number_too_long"), tooLong.messages())
        assertTrue(tooLong.single { it.message == "serial_number_too_long" }.isa(SerialNumberValidationIssue::class))
    }
}
